package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Sengled open API server: the user's bulbs with their properties (queryAll),
 * changing them (control), and OAuth2 refresh of the access token. Seed: seed/sengled.json.
 * queryAll and control need "Authorization: Bearer <access token>" with a known, unexpired token.
 */
public class SengledServer {

    static final int PORT = 18083;

    private final JsonObject client;
    private final long tokenLifetimeSeconds;
    /** Access token -> expiry (epoch ms). */
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    /** deviceId -> {deviceId, product, propertyList[{property, value}]}. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();

    SengledServer(JsonObject seed) {
        client = seed.getAsJsonObject("client");
        tokenLifetimeSeconds = seed.get("token_lifetime_seconds").getAsLong();
        for (JsonElement token : seed.getAsJsonArray("access_tokens")) {
            JsonObject t = token.getAsJsonObject();
            accessTokens.put(t.get("access_token").getAsString(), t.get("expires_at").getAsLong());
        }
        for (JsonElement token : seed.getAsJsonArray("refresh_tokens")) {
            refreshTokens.add(token.getAsString());
        }
        for (JsonElement device : seed.getAsJsonArray("devices")) {
            devices.put(device.getAsJsonObject().get("deviceId").getAsString(), device.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws Exception {
        SengledServer sengled = new SengledServer(Http.seed("sengled"));
        HttpServer server = Http.listen(PORT);
        Http.route(server, "/openapi/api/v1/queryAll", sengled::queryAll);
        Http.route(server, "/openapi/api/v1/control", sengled::control);
        Http.route(server, "/oauth2/token", sengled::token);
        server.start();
        Http.ready("sengled", PORT);
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    /** GET: every device with its properties. */
    private void queryAll(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            Http.reply(exchange, 405, message("Method not allowed"));
            return;
        }
        if (!Http.authorized(exchange, accessTokens)) {
            Http.reply(exchange, 401, message("Invalid or expired access token"));
            return;
        }
        JsonArray list = new JsonArray();
        devices.values().forEach(list::add);
        JsonObject reply = new JsonObject();
        reply.add("devices", list);
        Http.reply(exchange, 200, reply);
    }

    /** POST {deviceId, product, propertyList[{property, value}]}: sets each listed property. */
    private void control(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            Http.reply(exchange, 405, message("Method not allowed"));
            return;
        }
        if (!Http.authorized(exchange, accessTokens)) {
            Http.reply(exchange, 401, message("Invalid or expired access token"));
            return;
        }
        JsonObject request = Http.jsonBody(exchange);
        JsonObject device = request.has("deviceId") ? devices.get(request.get("deviceId").getAsString()) : null;
        if (device == null || !request.has("product")
                || !device.get("product").getAsString().equals(request.get("product").getAsString())) {
            Http.reply(exchange, 404, message("Device not found"));
            return;
        }
        if (!request.has("propertyList") || !request.get("propertyList").isJsonArray()) {
            Http.reply(exchange, 400, message("propertyList missing"));
            return;
        }
        JsonArray properties = device.getAsJsonArray("propertyList");
        // Checked first, so a request with an unknown property changes nothing.
        for (JsonElement change : request.getAsJsonArray("propertyList")) {
            if (find(properties, change.getAsJsonObject().get("property").getAsString()) == null) {
                Http.reply(exchange, 400, message("Unknown property " + change.getAsJsonObject().get("property")));
                return;
            }
        }
        for (JsonElement change : request.getAsJsonArray("propertyList")) {
            JsonObject c = change.getAsJsonObject();
            find(properties, c.get("property").getAsString()).addProperty("value", c.get("value").getAsString());
        }
        Http.reply(exchange, 200, message("success"));
    }

    private static JsonObject find(JsonArray properties, String name) {
        for (JsonElement property : properties) {
            if (property.getAsJsonObject().get("property").getAsString().equals(name)) {
                return property.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * POST form client_id, client_secret, grant_type=refresh_token, refresh_token: issues a new
     * access token. The refresh token stays valid and is given back unchanged.
     */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.params(Http.body(exchange));
        JsonObject error = new JsonObject();
        if (!client.get("client_id").getAsString().equals(form.get("client_id"))
                || !client.get("client_secret").getAsString().equals(form.get("client_secret"))) {
            error.addProperty("error", "invalid_client");
            Http.reply(exchange, 401, error);
            return;
        }
        if (!"refresh_token".equals(form.get("grant_type"))) {
            error.addProperty("error", "unsupported_grant_type");
            Http.reply(exchange, 400, error);
            return;
        }
        String refreshToken = form.get("refresh_token");
        if (!refreshTokens.contains(refreshToken)) {
            error.addProperty("error", "invalid_grant");
            Http.reply(exchange, 400, error);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "Bearer");
        // In milliseconds: the app adds expires_in to System.currentTimeMillis().
        reply.addProperty("expires_in", tokenLifetimeSeconds * 1000);
        reply.addProperty("refresh_token", refreshToken);
        Http.reply(exchange, 200, reply);
    }
}
