package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the HTTP stand-ins share: a JDK HttpServer on 127.0.0.1, their seed files, and JSON
 * requests and replies.
 */
public final class Http {

    public static final Gson GSON = new Gson();

    private Http() {
    }

    /** A server on 127.0.0.1:port whose handlers run one at a time, so state needs no locks. */
    public static HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
        return server;
    }

    /** Adds a handler whose exceptions come back as a 500 reply instead of a dropped connection. */
    public static void route(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
    }

    /**
     * seed/name.json (the working directory is stubs/), or name.json in the folder that the
     * STUBS_SEED environment variable names.
     */
    public static JsonObject seed(String name) throws IOException {
        String folder = System.getenv().getOrDefault("STUBS_SEED", "seed");
        String text = new String(Files.readAllBytes(Paths.get(folder, name + ".json")), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        JsonElement element = JsonParser.parseString(body(exchange));
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** Parameters of a query string or a form body, decoded. */
    public static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    public static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = (json instanceof String ? (String) json : GSON.toJson(json)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * True when the request carries "Bearer <token>" for one of the tokens, which map to the time
     * (epoch ms) they expire.
     */
    public static boolean authorized(HttpExchange exchange, Map<String, Long> accessTokens) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return false;
        }
        String[] parts = header.trim().split("\\s+", 2);
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("Bearer")) {
            return false;
        }
        Long expiresAt = accessTokens.get(parts[1]);
        return expiresAt != null && System.currentTimeMillis() < expiresAt;
    }

    /** Tells the start script that the stand-in is up. */
    public static void ready(String name, int port) {
        System.out.println(name + " ready on 127.0.0.1:" + port);
    }
}
