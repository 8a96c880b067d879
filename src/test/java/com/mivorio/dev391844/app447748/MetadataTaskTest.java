/*
 * Runs MetadataTask against a loopback server and records every callback, in order, as a string in
 * calls. The task receives a /stream URL, but the only context served is /7.html, so parsed values
 * can come only from the text that `page` holds. finish() idles the main looper until the task is
 * done, so callbacks run on the test thread before the assertions.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * This is volatile because the server's handler thread reads it and the test thread sets it.
     */
    private volatile String page;
    /**
     * Recording each callback as a string lets a single toString comparison check both order and
     * count.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackMetadata metadata;

    private final MetadataTask.ItemCallback callback = new MetadataTask.ItemCallback() {
        @Override
        public void onMetadata(TrackMetadata m) {
            calls.add("metadata");
            metadata = m;
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Polls for up to 10 s and idles the main looper on each pass so that queued onPostExecute or
     * cancel callbacks run; the final assert fails the test if the task never finished.
     */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void readsEveryValueFromTheStatusPage() throws Exception {
        // The page has seven comma-separated fields. The title keeps its own commas, and &amp; is
        // decoded to &.
        page = "<html><body>12,1,40,100,9,128,Band - Song, Part 1 &amp; 2</body></html>";
        MetadataTask task = new MetadataTask(callback);
        task.execute(streamUrl());
        finish(task);

        assertEquals("[metadata]", calls.toString());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Part 1 & 2", metadata.getSongTitle());
    }

    @Test
    public void unparsablePageReportsItsCodeWithTheStreamUrlThenNull() throws Exception {
        // The first page has only three fields, and the second has the non-numeric "on" as its
        // status. The expected trace is an error code (-1, then -3) with the stream URL, followed
        // each time by onMetadata(null).
        page = "<html><body>12,1,40</body></html>";
        MetadataTask task = new MetadataTask(callback);
        task.execute(streamUrl());
        finish(task);
        page = "<html><body>12,on,40,100,9,128,Song</body></html>";
        MetadataTask second = new MetadataTask(callback);
        second.execute(streamUrl());
        finish(second);

        assertEquals("[error -1 " + streamUrl() + ", metadata, error -3 " + streamUrl() + ", metadata]",
                calls.toString());
        // metadata holds the value from the last onMetadata call, which was null.
        assertNull(metadata);
    }

    @Test
    public void unreachableServerReportsNeitherBadPageCode() throws Exception {
        int port;
        // The socket binds a free port and is then closed, so nothing listens there and the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        MetadataTask task = new MetadataTask(callback);
        task.execute("http://127.0.0.1:" + port + "/stream");
        finish(task);

        assertEquals(2, calls.size());
        // A network failure must report a code other than the -1 and -3 used for unreadable pages.
        assertFalse(calls.get(0).startsWith("error -1 ") || calls.get(0).startsWith("error -3 "));
        assertTrue(calls.get(0).startsWith("error "));
        assertEquals("metadata", calls.get(1));
        assertNull(metadata);
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        MetadataTask task = new MetadataTask(callback);
        task.execute(streamUrl());
        // The task is cancelled straight after execute, and the test expects neither callback to
        // run.
        task.cancel(true);
        finish(task);

        assertTrue(calls.isEmpty());
    }
}
