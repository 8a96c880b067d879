package com.mivorio.dev391844.app447748;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the launch example: an expandable audio screen lists the episodes of the podcast feeds its
 * arrays name, which its playlist manager fetches. The feed URLs point at this machine, so the
 * example serves a sample feed at each of them, and runs the IntentService intents the screen
 * starts, as Android would.
 */
final class ExampleFeeds {
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    /** Serves a sample feed at each podcast feed URL of the named screen's track arrays. */
    static ExampleFeeds serve(String screen) throws IOException {
        ExampleFeeds feeds = new ExampleFeeds();
        Application app = RuntimeEnvironment.getApplication();
        Resources resources = app.getResources();
        int filesId = resources.getIdentifier(screen + "_track_files", "array", app.getPackageName());
        int typesId = resources.getIdentifier(screen + "_track_types", "array", app.getPackageName());
        if (filesId == 0 || typesId == 0) {
            return feeds;
        }
        String[] files = resources.getStringArray(filesId);
        String[] types = resources.getStringArray(typesId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (types[i].trim().equalsIgnoreCase(AudioItem.Type.PODCAST_FEED.token)) {
                feeds.serveFeed(URI.create(files[i]));
            }
        }
        return feeds;
    }

    private void serveFeed(URI feed) throws IOException {
        String origin = "http://127.0.0.1:" + feed.getPort();
        final byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Sample feed</title><description>Served by the launch example</description>"
                + "<item><title>Sample episode 1</title><enclosure url=\"" + origin + "/episodes/1.mp3\""
                + " type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Sample episode 2</title><enclosure url=\"" + origin + "/episodes/2.mp3\""
                + " type=\"audio/mpeg\" length=\"1\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", feed.getPort()), 0);
        server.createContext(feed.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
    }

    /** Runs the intents started for IntentServices (such as the playlist managers) until none is left. */
    static void runStartedIntentServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 8; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                }
            }
        }
    }

    void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }
}
