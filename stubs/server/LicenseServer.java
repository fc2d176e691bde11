/*
 * A stand-in for the licence server, which can't be had here. It holds no activations and
 * confirms none: a POST to /check answers {"ok":false,"code":"unknown"} (it knows no install),
 * and a POST to /activate refuses every key with the fatal code "bad_key". It listens on
 * 127.0.0.1 only. Tests call start(0) in their own JVM; by hand:
 * java stubs/server/LicenseServer.java 8080
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Заглушка сервера лицензий: всегда отказывает. */
public final class LicenseServer {
    private LicenseServer() {}

    /** Запустить на 127.0.0.1:port (0 — любой свободный порт). */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/check", x -> answer(x, "{\"ok\":false,\"code\":\"unknown\"}"));
        s.createContext("/activate", x -> answer(x,
                "{\"ok\":false,\"code\":\"bad_key\",\"error\":\"Ключ не принят сервером лицензий.\"}"));
        s.start();
        return s;
    }

    private static void answer(HttpExchange x, String json) throws IOException {
        x.getRequestBody().readAllBytes();
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]));
        System.out.println("Заглушка сервера лицензий: http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }
}
