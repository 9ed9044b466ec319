// Stand-in for the usage service that release builds report to (not the real service): issues
// bearer tokens, refuses any other token, and keeps and prints each batch of events it receives.
// Run it by itself with: java stubs/usage/UsageService.java [port]   (default 8787)
package usage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UsageService {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Each received body, {"events": [...]}, in arrival order. */
    public final List<String> batches = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UsageService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/usage-token", exchange -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, "GET".equals(exchange.getRequestMethod()) ? 200 : 405, "{\"token\":\"" + token + "\"}");
        });
        server.createContext("/api/usage", exchange -> {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(exchange, 401, "{\"error\":\"unknown token\"}");
            } else if (!"POST".equals(exchange.getRequestMethod()) || !body.contains("\"events\"")) {
                reply(exchange, 400, "{\"error\":\"expected {\\\"events\\\": [...]}\"}");
            } else {
                batches.add(body);
                System.out.println("usage batch: " + body);
                reply(exchange, 200, "{}");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new UsageService(port);
        System.out.println("usage service on http://127.0.0.1:" + port);
    }
}
