// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1.
// POST /api/login with the form fields username and password answers {"token": "..."} for a user of
// users.properties (else 401); GET /api/getbatch answers data.json to a bearer token that it issued (else 401).
// Run from the project's folder: java stubs/ApiServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        users.load(new FileReader("stubs/users.properties"));
        byte[] data = Files.readAllBytes(Path.of("stubs/data.json"));
        Set<String> tokens = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/login", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = field.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String password = users.getProperty(form.getOrDefault("username", ""));
            if (!"POST".equals(ex.getRequestMethod()) || password == null || !password.equals(form.get("password"))) {
                answer(ex, 401, "{\"error\": \"wrong username or password\"}".getBytes());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(ex, 200, ("{\"token\": \"" + token + "\"}").getBytes());
        });
        server.createContext("/api/getbatch", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean known = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            answer(ex, known ? 200 : 401, known ? data : "{\"error\": \"unauthorized\"}".getBytes());
        });
        server.start();
        System.out.println("ApiServer on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    static void answer(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
