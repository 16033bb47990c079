package com.welrera.android.cardboard.player360;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves stubs/feed on an ephemeral loopback port, with the feed's addresses pointing at that port.
 * One server for the whole run, so that every test reads the feed from the same address.
 */
final class FeedServer {
    private static String base;

    static synchronized String feedUrl() throws IOException {
        if (base == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                byte[] body = Files.readAllBytes(Paths.get("stubs/feed" + exchange.getRequestURI().getPath()));
                if (exchange.getRequestURI().getPath().endsWith(".json"))
                    body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8360", base).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return base + "/videos.json";
    }
}
