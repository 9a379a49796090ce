package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Momit thermostat cloud server: log in (e-mail and password give a login token,
 * which opens a session), the user's thermostats, one thermostat, and setting its set point.
 * Seed: seed/momit.json. Requests after login carry the session token in the "sessionToken"
 * header. Every reply is HTTP 200 with "result" 200 on success, or the failure code in "result"
 * and "error".
 */
public class MomitServer {

    static final int PORT = 18085;

    /** Codes in "error". */
    static final int WRONG_CREDENTIALS = 1;
    static final int INVALID_TOKEN = 2;
    static final int UNKNOWN_DEVICE = 3;
    static final int BAD_VALUE = 4;

    /** email -> {email, password, devices[ids]}. */
    private final Map<String, JsonObject> accounts = new HashMap<>();
    /** id -> {id, name, temperature, setpoint}. */
    private final Map<Long, JsonObject> devices = new LinkedHashMap<>();
    /** Login token (used once) -> email. */
    private final Map<String, String> loginTokens = new HashMap<>();
    /** Session token -> email. */
    private final Map<String, String> sessions = new HashMap<>();

    MomitServer(JsonObject seed) {
        for (JsonElement account : seed.getAsJsonArray("accounts")) {
            accounts.put(account.getAsJsonObject().get("email").getAsString(), account.getAsJsonObject());
        }
        for (JsonElement device : seed.getAsJsonArray("devices")) {
            devices.put(device.getAsJsonObject().get("id").getAsLong(), device.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws Exception {
        MomitServer momit = new MomitServer(Http.seed("momit"));
        HttpServer server = Http.listen(PORT);
        Http.route(server, "/user/login", momit::login);
        Http.route(server, "/user/session", momit::session);
        Http.route(server, "/user/devices", momit::userDevices);
        Http.route(server, "/device/", momit::device);
        server.start();
        Http.ready("momit", PORT);
    }

    private static JsonObject failure(int result, int error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        reply.addProperty("error", error);
        return reply;
    }

    private static JsonObject success(String key, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 200);
        if (key != null) {
            reply.add(key, data);
        }
        return reply;
    }

    /** POST form email, password: a login token for a known account with the right password. */
    private void login(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            Http.reply(exchange, 405, failure(405, BAD_VALUE));
            return;
        }
        Map<String, String> form = Http.params(Http.body(exchange));
        JsonObject account = accounts.get(form.get("email"));
        if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            Http.reply(exchange, 200, failure(401, WRONG_CREDENTIALS));
            return;
        }
        String loginToken = UUID.randomUUID().toString();
        loginTokens.put(loginToken, account.get("email").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("loginToken", loginToken);
        Http.reply(exchange, 200, success("data", data));
    }

    /** POST form loginToken: exchanges a login token (once) for a session token. */
    private void session(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            Http.reply(exchange, 405, failure(405, BAD_VALUE));
            return;
        }
        String email = loginTokens.remove(Http.params(Http.body(exchange)).get("loginToken"));
        if (email == null) {
            Http.reply(exchange, 200, failure(401, INVALID_TOKEN));
            return;
        }
        String sessionToken = UUID.randomUUID().toString();
        sessions.put(sessionToken, email);
        JsonObject data = new JsonObject();
        data.addProperty("sessionToken", sessionToken);
        Http.reply(exchange, 200, success("data", data));
    }

    /** The account of the request's session token, or null. */
    private JsonObject account(HttpExchange exchange) {
        String email = sessions.get(exchange.getRequestHeaders().getFirst("sessionToken"));
        return email == null ? null : accounts.get(email);
    }

    private List<Long> deviceIds(JsonObject account) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement id : account.getAsJsonArray("devices")) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    /** GET: the session user's thermostats as datas[{id, name, temperature, setPoint}]. */
    private void userDevices(HttpExchange exchange) throws IOException {
        JsonObject account = account(exchange);
        if (account == null) {
            Http.reply(exchange, 200, failure(401, INVALID_TOKEN));
            return;
        }
        JsonArray datas = new JsonArray();
        for (Long id : deviceIds(account)) {
            JsonObject device = devices.get(id);
            JsonObject status = new JsonObject();
            status.addProperty("id", id);
            status.addProperty("name", device.get("name").getAsString());
            status.addProperty("temperature", device.get("temperature").getAsDouble());
            status.addProperty("setPoint", device.get("setpoint").getAsDouble());
            datas.add(status);
        }
        Http.reply(exchange, 200, success("datas", datas));
    }

    /**
     * GET /device/{id}: data{temperature, setpoint}. POST /device/{id}/setpoint, form setpoint:
     * stores the new set point.
     */
    private void device(HttpExchange exchange) throws IOException {
        JsonObject account = account(exchange);
        if (account == null) {
            Http.reply(exchange, 200, failure(401, INVALID_TOKEN));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/device/".length()).split("/");
        Long id;
        try {
            id = Long.valueOf(path[0]);
        } catch (NumberFormatException e) {
            id = null;
        }
        JsonObject device = id == null || !deviceIds(account).contains(id) ? null : devices.get(id);
        if (device == null) {
            Http.reply(exchange, 200, failure(404, UNKNOWN_DEVICE));
            return;
        }
        String method = exchange.getRequestMethod();
        if (path.length == 1 && method.equals("GET")) {
            JsonObject data = new JsonObject();
            data.addProperty("temperature", device.get("temperature").getAsDouble());
            data.addProperty("setpoint", device.get("setpoint").getAsDouble());
            Http.reply(exchange, 200, success("data", data));
        } else if (path.length == 2 && path[1].equals("setpoint") && method.equals("POST")) {
            double setpoint;
            try {
                setpoint = Double.parseDouble(Http.params(Http.body(exchange)).get("setpoint"));
            } catch (NullPointerException | NumberFormatException e) {
                Http.reply(exchange, 200, failure(400, BAD_VALUE));
                return;
            }
            device.addProperty("setpoint", setpoint);
            Http.reply(exchange, 200, success(null, null));
        } else {
            Http.reply(exchange, 404, failure(404, UNKNOWN_DEVICE));
        }
    }
}
