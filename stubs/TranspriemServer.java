// Stand-in for the Transpriem token provider and logging service (the maker's servers, not to be had here).
// Run: java stubs/TranspriemServer.java USER PASSWORD   (listens on localhost:8090)
// GET /tokens/<entity> with HTTP Basic USER:PASSWORD issues a random token; PUT /logs accepts a log with "Bearer <issued token>".

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TranspriemServer {

    private static final Map<String, String> entitiesByToken = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);

        server.createContext("/tokens/", exchange -> {
            String entity = exchange.getRequestURI().getPath().substring("/tokens/".length());
            String token = UUID.randomUUID().toString();
            entitiesByToken.put(token, entity);
            System.out.println(String.format("Token issued for entity '%s'", entity));
            respond(exchange, 200, String.format("{\"type\":\"Bearer\",\"token\":\"%s\"}", token));
        }).setAuthenticator(new BasicAuthenticator("transpriem") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals(args[0]) && password.equals(args[1]);
            }
        });

        server.createContext("/logs", exchange -> {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String entity = authorization.startsWith("Bearer ") ? entitiesByToken.get(authorization.substring(7)) : null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("PUT") || entity == null) {
                System.out.println("Log refused: no token issued here");
                respond(exchange, 401, "");
                return;
            }
            System.out.println(String.format("Log from entity '%s':%n%s", entity, body));
            respond(exchange, 201, "");
        });

        server.start();
        System.out.println("Transpriem stand-in listening on http://localhost:8090");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
