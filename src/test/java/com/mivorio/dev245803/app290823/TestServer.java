/*
 * Small HTTP server for tests. The constructor binds a free port on loopback and starts serving at
 * once. serve and handle add contexts and return this so they can be chained, url builds addresses
 * on the chosen port, and close stops it.
 */
package com.mivorio.dev245803.app290823;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves fixed bodies on 127.0.0.1 at a free port, for the tests that need a server. */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public TestServer serve(String path, String contentType, byte[] body) {
        // Contexts match by path prefix, so a path also answers longer paths under it that have no
        // context of their own.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The exact length is declared, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public TestServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** For answers a test shapes itself, such as one that stalls halfway. */
    public TestServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
