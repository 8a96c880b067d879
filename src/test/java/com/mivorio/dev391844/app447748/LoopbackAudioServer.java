/*
 * Serves fixed HTTP answers for the cache tests on a free loopback port. The constructor starts
 * the server, and url() builds addresses from the port it was bound to. A /slow.mp3 handler holds
 * its response on a one-shot latch until release() or stop() counts it down, so a test can inspect
 * a half-finished download.
 */
package com.mivorio.dev391844.app447748;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A loopback HTTP server for the cache tests: /song.mp3 (audio, 5 MiB), /missing.mp3 (404),
 * /page.html (text/html) and /slow.mp3, which sends half of the song and then waits for release().
 */
class LoopbackAudioServer {
    /**
     * 5 MiB is 5,242,880 bytes, which the handler writes as two halves of 2,621,440.
     */
    static final byte[] SONG = new byte[5 * 1024 * 1024];

    static {
        // The bytes are computed from each index, so every run serves the same content and a test
        // can compare a cached file with SONG.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 31 + i / 4096);
    }

    final HttpServer server;
    /**
     * This is volatile because the handler threads write it and the test thread reads it.
     */
    volatile String lastAcceptHeader;
    /**
     * The latch has a count of one, so once released, later /slow.mp3 requests no longer wait.
     */
    private final CountDownLatch released = new CountDownLatch(1);

    LoopbackAudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool adds threads as needed, so a /slow.mp3 handler held on the latch does not
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            lastAcceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/page.html")) {
                    byte[] page = "<html><body>Not audio</body></html>".getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else if (path.equals("/song.mp3") || path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full length is declared before any data is written, so a client held at
                    // the midpoint still expects 5 MiB.
                    exchange.sendResponseHeaders(200, SONG.length);
                    int half = SONG.length / 2;
                    out.write(SONG, 0, half);
                    // The flush pushes the first half to the client before the wait, so the
                    // partial data is visible during the hold.
                    out.flush();
                    if (path.equals("/slow.mp3")) released.await();
                    out.write(SONG, half, SONG.length - half);
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            // The exchange is closed after the try block, so it also ends after a 404 or a failed
            // write.
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    void stop() {
        // Releasing first lets a held /slow.mp3 handler return instead of waiting on the latch
        // forever.
        release();
        server.stop(0);
    }
}
