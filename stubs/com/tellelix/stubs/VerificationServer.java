/*
 * Each request body is parsed as URL-encoded form fields, and only the id field picks the answer.
 * Both answers come with status 200 and an exact length, so a caller must read the text, not the
 * status.
 */
package com.tellelix.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the device-verification (licence) server, which can't be had here. It listens on
 * this machine only and always refuses: every device it is asked about is "设备不存在". A request
 * without a device id is "参数错误".
 * Run alone: java stubs/com/tellelix/stubs/VerificationServer.java [port] (default 8867).
 */
public final class VerificationServer {
    public static final int DEFAULT_PORT = 8867;

    private final HttpServer server;

    public VerificationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/verify", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = parseForm(body).get("id");
            String answer = id == null || id.isEmpty() ? "参数错误" : "设备不存在";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public VerificationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new VerificationServer(port).start();
        System.out.println("verification stand-in on http://localhost:" + port + "/verify");
    }
}
