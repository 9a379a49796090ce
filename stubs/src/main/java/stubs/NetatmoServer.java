/*
 * Stand-in for the Netatmo server: refresh-token grant at /oauth2/token, and the thermostats of
 * seed/netatmo.json through /api/getthermostatsdata and /api/setthermpoint, with checked access
 * tokens. State is kept in memory.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NetatmoServer {

    static final int PORT = 18084;
    static final String[] MODES = {"program", "away", "hg", "manual", "off", "max"};

    final JsonObject state;
    /** Issued access tokens and when each expires (epoch seconds). */
    final Map<String, Long> accessTokens = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    NetatmoServer(JsonObject seed) {
        state = seed;
        accessTokens.put(seed.get("access_token").getAsString(), now() + seed.get("expires_in").getAsLong());
    }

    public static void main(String[] args) throws IOException {
        NetatmoServer netatmo = new NetatmoServer(Http.seed("netatmo"));
        HttpServer server = Http.listen(PORT);
        Http.route(server, "/oauth2/token", netatmo::token);
        Http.route(server, "/api/getthermostatsdata", netatmo::thermostatsData);
        Http.route(server, "/api/setthermpoint", netatmo::setThermPoint);
        server.start();
        Http.ready("netatmo", PORT);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** POST form client_id, client_secret, grant_type=refresh_token, refresh_token. */
    void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.params(Http.body(exchange));
        if (!"refresh_token".equals(form.get("grant_type"))) {
            Http.reply(exchange, 400, oauthError("unsupported_grant_type"));
        } else if (!state.get("client_id").getAsString().equals(form.get("client_id"))
                || !state.get("client_secret").getAsString().equals(form.get("client_secret"))) {
            Http.reply(exchange, 400, oauthError("invalid_client"));
        } else if (!state.get("refresh_token").getAsString().equals(form.get("refresh_token"))) {
            Http.reply(exchange, 400, oauthError("invalid_grant"));
        } else {
            long expiresIn = state.get("expires_in").getAsLong();
            String accessToken = String.format("%032x", new BigInteger(128, random));
            accessTokens.put(accessToken, now() + expiresIn);
            JsonObject reply = new JsonObject();
            reply.addProperty("access_token", accessToken);
            // The refresh token stays the same, so the one the hub hands out keeps working.
            reply.addProperty("refresh_token", state.get("refresh_token").getAsString());
            reply.addProperty("expires_in", expiresIn);
            Http.reply(exchange, 200, reply);
        }
    }

    /** GET ?access_token: every station with its modules, as the thermostats report now. */
    void thermostatsData(HttpExchange exchange) throws IOException {
        // Only access_token is read from the query, so a device_id filter is ignored and every
        // station is returned, while the Netatmo API narrows the reply to the station that
        // device_id names.
        if (!checkToken(exchange)) {
            return;
        }
        long now = now();
        JsonArray devices = new JsonArray();
        for (JsonElement d : state.getAsJsonArray("devices")) {
            JsonObject device = d.getAsJsonObject();
            JsonArray modules = new JsonArray();
            for (JsonElement m : device.getAsJsonArray("modules")) {
                JsonObject module = m.getAsJsonObject();
                JsonObject setpoint = currentSetpoint(module);
                JsonObject measured = new JsonObject();
                measured.addProperty("time", now);
                measured.addProperty("temperature", module.get("temperature").getAsDouble());
                measured.addProperty("setpoint_temp", effectiveTemp(module, setpoint));
                JsonObject out = new JsonObject();
                out.addProperty("_id", module.get("_id").getAsString());
                out.addProperty("module_name", module.get("module_name").getAsString());
                out.addProperty("type", module.get("type").getAsString());
                // The thermostat reports in continuously, so it was last heard from just now.
                out.addProperty("last_message", now);
                out.addProperty("last_therm_seen", now);
                out.add("measured", measured);
                out.add("setpoint", setpoint.deepCopy());
                modules.add(out);
            }
            JsonObject out = new JsonObject();
            out.addProperty("_id", device.get("_id").getAsString());
            out.addProperty("station_name", device.get("station_name").getAsString());
            out.addProperty("last_plug_seen", now);
            out.add("modules", modules);
            devices.add(out);
        }
        JsonObject body = new JsonObject();
        body.add("devices", devices);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.add("body", body);
        reply.addProperty("time_server", now);
        Http.reply(exchange, 200, reply);
    }

    /**
     * GET ?access_token, device_id, module_id, setpoint_mode[, setpoint_temp][, setpoint_endtime]:
     * replaces the module's setpoint. manual needs setpoint_temp; the other modes use their own
     * temperature. An end time (epoch seconds) returns the module to program mode when it passes.
     */
    void setThermPoint(HttpExchange exchange) throws IOException {
        if (!checkToken(exchange)) {
            return;
        }
        Map<String, String> query = Http.query(exchange);
        JsonObject module = findModule(query.get("device_id"), query.get("module_id"));
        if (module == null) {
            Http.reply(exchange, 400, apiError(9, "Device not found"));
            return;
        }
        String mode = query.get("setpoint_mode");
        if (mode == null || !Arrays.asList(MODES).contains(mode)) {
            Http.reply(exchange, 400, apiError(21, "Invalid setpoint_mode"));
            return;
        }
        JsonObject setpoint = new JsonObject();
        setpoint.addProperty("setpoint_mode", mode);
        try {
            if (mode.equals("manual")) {
                if (query.get("setpoint_temp") == null) {
                    Http.reply(exchange, 400, apiError(10, "Missing setpoint_temp"));
                    return;
                }
                setpoint.addProperty("setpoint_temp", Double.parseDouble(query.get("setpoint_temp")));
            }
            if (query.get("setpoint_endtime") != null) {
                setpoint.addProperty("setpoint_endtime", Long.parseLong(query.get("setpoint_endtime")));
            }
        } catch (NumberFormatException e) {
            Http.reply(exchange, 400, apiError(21, "Invalid argument: " + e.getMessage()));
            return;
        }
        module.add("setpoint", setpoint);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("time_server", now());
        Http.reply(exchange, 200, reply);
    }

    /** The module's setpoint; one whose end time has passed goes back to program mode first. */
    JsonObject currentSetpoint(JsonObject module) {
        JsonObject setpoint = module.getAsJsonObject("setpoint");
        if (setpoint.has("setpoint_endtime") && now() >= setpoint.get("setpoint_endtime").getAsLong()) {
            setpoint = new JsonObject();
            setpoint.addProperty("setpoint_mode", "program");
            module.add("setpoint", setpoint);
        }
        return setpoint;
    }

    /** The temperature the thermostat heats to: the manual one, or that of the mode. */
    static double effectiveTemp(JsonObject module, JsonObject setpoint) {
        String mode = setpoint.get("setpoint_mode").getAsString();
        if (mode.equals("manual")) {
            return setpoint.get("setpoint_temp").getAsDouble();
        }
        return module.getAsJsonObject("mode_temps").get(mode).getAsDouble();
    }

    JsonObject findModule(String deviceId, String moduleId) {
        for (JsonElement d : state.getAsJsonArray("devices")) {
            if (!d.getAsJsonObject().get("_id").getAsString().equals(deviceId)) {
                continue;
            }
            for (JsonElement m : d.getAsJsonObject().getAsJsonArray("modules")) {
                if (m.getAsJsonObject().get("_id").getAsString().equals(moduleId)) {
                    return m.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Replies with the API's error and returns false unless access_token is known and unexpired. */
    boolean checkToken(HttpExchange exchange) throws IOException {
        // Only the access_token query parameter is read. The Netatmo API also takes the token in
        // an "Authorization: Bearer" header, but this stub answers such a request with error 1,
        // "Access token is missing".
        String token = Http.query(exchange).get("access_token");
        if (token == null || token.isEmpty()) {
            Http.reply(exchange, 400, apiError(1, "Access token is missing"));
            return false;
        }
        Long expiresAt = accessTokens.get(token);
        if (expiresAt == null) {
            Http.reply(exchange, 403, apiError(2, "Invalid access token"));
            return false;
        }
        if (now() >= expiresAt) {
            accessTokens.remove(token);
            Http.reply(exchange, 403, apiError(3, "Access token expired"));
            return false;
        }
        return true;
    }

    static JsonObject apiError(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    static JsonObject oauthError(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        return reply;
    }
}
