package com.mivorio.dev391844.app447748;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * A server on a given port of this machine, for the screens whose URLs name that port: each path
 * added with page() answers with a text page, other paths with 404.
 */
final class LoopbackPages {
    private final HttpServer server;

    LoopbackPages(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    /** Serves at the path the text the source gives for each request; a source may count or hold requests. */
    LoopbackPages page(String path, Supplier<String> text) {
        server.createContext(path, exchange -> {
            byte[] body = text.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    void stop() {
        server.stop(0);
    }
}
