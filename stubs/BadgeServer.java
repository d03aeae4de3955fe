// Stand-in for the badge server, which can't be had here: a small HTTP server on this machine that
// answers the app's three requests (checkToken, validateToken, icon) from a data file of badges,
// one a line "token;client code (16 hex digits);designation or null;icon (base64 PNG or 0)".
// Alone: java stubs/BadgeServer.java stubs/badges.txt 8080, then point the app at it with
// -Dcapsule.server=http://localhost:8080/Api/
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BadgeServer {
    private final Map<String, String[]> badges = new HashMap<>();
    /** The badge that validateToken bound to each uid. */
    private final Map<String, String[]> bound = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BadgeServer(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] badge = line.split(";");
                badges.put(badge[0], badge);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/Api/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String[] badge = badges.get(query.get("token"));
        String body;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "checkToken":
                body = json(badge == null ? "0" : badge[1]) + "}";
                break;
            case "validateToken":
                if (badge != null) {
                    bound.put(query.get("uid"), badge);
                }
                body = json(badge == null ? "0" : "1") + "}";
                break;
            case "icon":
                badge = bound.getOrDefault(query.get("uid"), new String[]{"", "", "null", "0"});
                body = json(badge[3]) + ",\"designation\":\"" + badge[2].replace("\"", "\\\"") + "\"}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String response) {
        return "{\"response\":\"" + response + "\"";
    }

    public static void main(String[] args) throws IOException {
        BadgeServer server = new BadgeServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Badge server on http://localhost:" + server.port() + "/Api/");
    }
}
