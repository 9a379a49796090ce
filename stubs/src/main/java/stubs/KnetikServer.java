package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Knetik store API (Nest Score): OAuth client-credentials tokens, users looked up
 * by e-mail, and each user's wallets by currency. Seed: seed/knetik.json. /users and /users/<id>/...
 * need "Authorization: Bearer <access token>" with a token it issued that has not expired.
 */
public class KnetikServer {

    static final int PORT = 18082;

    private final JsonObject client;
    private final long tokenLifetimeSeconds;
    /** Access token -> expiry (epoch ms). */
    private final Map<String, Long> accessTokens = new HashMap<>();
    /** Users in seed order: {id, email, username, wallets{currency: balance}}. */
    private final List<JsonObject> users = new ArrayList<>();

    KnetikServer(JsonObject seed) {
        client = seed.getAsJsonObject("client");
        tokenLifetimeSeconds = seed.get("token_lifetime_seconds").getAsLong();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.add(user.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws Exception {
        KnetikServer knetik = new KnetikServer(Http.seed("knetik"));
        HttpServer server = Http.listen(PORT);
        Http.route(server, "/oauth/token", knetik::token);
        Http.route(server, "/users", knetik::users);
        server.start();
        Http.ready("knetik", PORT);
    }

    private static JsonObject error(String code, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", code);
        reply.addProperty("error_description", description);
        return reply;
    }

    /** POST ?grant_type=client_credentials&client_id&client_secret: a new access token. */
    private void token(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            Http.reply(exchange, 405, error("method_not_allowed", "POST only"));
            return;
        }
        Map<String, String> params = Http.query(exchange);
        params.putAll(Http.params(Http.body(exchange)));
        if (!"client_credentials".equals(params.get("grant_type"))) {
            Http.reply(exchange, 400, error("unsupported_grant_type", "Unsupported grant type: " + params.get("grant_type")));
            return;
        }
        if (!client.get("client_id").getAsString().equals(params.get("client_id"))
                || !client.get("client_secret").getAsString().equals(params.get("client_secret"))) {
            Http.reply(exchange, 401, error("invalid_client", "Bad client credentials"));
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", tokenLifetimeSeconds);
        reply.addProperty("scope", "read write");
        Http.reply(exchange, 200, reply);
    }

    /**
     * GET /users?filter_email&size&page&order=id:ASC|DESC: a page of the users with that e-mail
     * (pages count from 1). GET /users/<id>/wallets/<currency>: the user's balance.
     */
    private void users(HttpExchange exchange) throws IOException {
        if (!Http.authorized(exchange, accessTokens)) {
            Http.reply(exchange, 401, error("invalid_token", "Invalid access token"));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 2) {
            Map<String, String> query = Http.query(exchange);
            String email = query.get("filter_email");
            int size = Integer.parseInt(query.getOrDefault("size", "25"));
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            Comparator<JsonObject> byId = Comparator.comparingLong(user -> user.get("id").getAsLong());
            if (query.getOrDefault("order", "id:ASC").equalsIgnoreCase("id:DESC")) {
                byId = byId.reversed();
            }
            List<JsonObject> matching = new ArrayList<>();
            for (JsonObject user : users) {
                if (email == null || user.get("email").getAsString().equalsIgnoreCase(email)) {
                    matching.add(user);
                }
            }
            matching.sort(byId);
            JsonArray content = new JsonArray();
            for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, matching.size()); i++) {
                JsonObject user = matching.get(i);
                JsonObject resource = new JsonObject();
                resource.add("id", user.get("id"));
                resource.add("email", user.get("email"));
                resource.add("username", user.get("username"));
                content.add(resource);
            }
            JsonObject reply = new JsonObject();
            reply.add("content", content);
            reply.addProperty("number", page);
            reply.addProperty("size", size);
            reply.addProperty("total_elements", matching.size());
            Http.reply(exchange, 200, reply);
        } else if (path.length == 5 && path[3].equals("wallets")) {
            JsonObject user = null;
            for (JsonObject candidate : users) {
                if (candidate.get("id").getAsString().equals(path[2])) {
                    user = candidate;
                }
            }
            if (user == null || !user.getAsJsonObject("wallets").has(path[4])) {
                Http.reply(exchange, 404, error("not_found", "No wallet " + path[4] + " for user " + path[2]));
                return;
            }
            JsonObject reply = new JsonObject();
            reply.add("user_id", user.get("id"));
            reply.addProperty("currency_code", path[4]);
            reply.add("balance", user.getAsJsonObject("wallets").get(path[4]));
            Http.reply(exchange, 200, reply);
        } else {
            Http.reply(exchange, 404, error("not_found", "No such resource"));
        }
    }
}
