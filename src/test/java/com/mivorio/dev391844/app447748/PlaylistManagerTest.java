/*
 * Each parameter row names a manager subclass whose getResources returns the test's Resources,
 * along with the names of its static playlist setter, getter and status reader, which call()
 * reaches by reflection. setUp builds those Resources, registers a receiver that collects the
 * manager's local broadcasts, and starts a loopback server with a feed and a held response. run()
 * puts a new manager through one intent and idles the main looper so its broadcasts land in
 * `broadcasts`. The static playlist is cleared before and after each test, because the test state
 * lives in it.
 */
package com.mivorio.dev391844.app447748;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives each of the seven playlist managers through its LOAD, EXPAND, SAVE and CANCEL intents.
 * The track arrays are test data: the manager's resources answer four test ids with them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share one prefix across all managers, while actions and broadcasts use each manager's
     * own `prefix`.
     */
    private static final String EXTRA = "com.mivorio.dev391844.app447748.PlaylistManager.extra.";
    /**
     * The overridden getStringArray answers these ids from `arrays`; any other id goes to the real
     * resources.
     */
    private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003,
            TYPES = 0x7f990004;
    /**
     * The feed has three items, and the middle one has no enclosure. The expand test expects only
     * the two items with enclosures, in feed order. Channel fields fill the playlist's
     * description, author, image and link. The first item's pubDate supplies its year, and the
     * last item takes its description from itunes:summary and its artist from its own
     * itunes:author.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Loopback talks</title><link>http://127.0.0.1/talks</link>"
            + "<description>Talks from this machine</description><itunes:author>Ann Host</itunes:author>"
            + "<image><url>http://127.0.0.1/talks.png</url><title>Loopback talks</title></image>"
            + "<item><title>Episode 2</title><description>The second one</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title><description>No audio</description></item>"
            + "<item><title>Episode 1</title><itunes:summary>The first one</itunes:summary>"
            + "<itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    /**
     * {0} labels each run with the manager's number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The setter and getter names differ between managers, and the status reader is either
        // getStatus or readStatus.
        return Arrays.asList(
                m("57486", "setPlaylist", "getPlaylist", "getStatus",
                        r -> new Audio57486_PlaylistManager() {
                            // The getResources override makes the manager read the test arrays
                            // instead of the app's.
                            @Override public Resources getResources() { return r; } }),
                m("57488", "setPlaylist", "getPlaylist", "readStatus",
                        r -> new Audio57488_PlaylistManager() {
                            @Override public Resources getResources() { return r; } }),
                m("57489", "setSharedPlaylist", "getSharedPlaylist", "readStatus",
                        r -> new Audio57489_PlaylistManager() {
                            @Override public Resources getResources() { return r; } }),
                m("57490", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus",
                        r -> new Audio57490_PlaylistManager() {
                            @Override public Resources getResources() { return r; } }),
                m("57491", "setLoadedPlaylist", "getLoadedPlaylist", "readStatus",
                        r -> new Audio57491_PlaylistManager() {
                            @Override public Resources getResources() { return r; } }),
                m("414862", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus",
                        r -> new Audio414862_PlaylistManager() {
                            @Override public Resources getResources() { return r; } }),
                m("414863", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus",
                        r -> new Audio414863_PlaylistManager() {
                            @Override public Resources getResources() { return r; } }));
    }

    /**
     * The array's order matches the parameters of the test constructor.
     */
    private static Object[] m(String n, String set, String get, String status,
            Function<Resources, IntentService> create) {
        return new Object[] {n, set, get, status, create};
    }

    private final String prefix;
    private final Class<?> managerClass;
    private final String setter, getter, statusReader;
    private final Function<Resources, IntentService> create;

    private Application app;
    private final Map<Integer, String[]> arrays = new HashMap<>();
    private Resources resources;
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    public PlaylistManagerTest(String n, String setter, String getter, String statusReader,
            Function<Resources, IntentService> create) throws Exception {
        this.prefix = "com.mivorio.dev391844.app447748.Audio" + n + ".PlaylistManager.";
        // The class is loaded by name both for the reflective static calls and as the explicit
        // target of each intent.
        this.managerClass = Class.forName("com.mivorio.dev391844.app447748.Audio" + n + "_PlaylistManager");
        this.setter = setter;
        this.getter = getter;
        this.statusReader = statusReader;
        this.create = create;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        // The real assets, metrics and configuration are kept; only string arrays are intercepted.
        resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = arrays.get(id);
                return array != null ? array : super.getStringArray(id);
            }
        };
        IntentFilter filter = new IntentFilter();
        // All five broadcast kinds are collected in arrival order.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent filter rejects any intent that carries a category the filter lacks, so the
        // default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The handler signals that the request has arrived, then holds without answering until
        // `release` is counted down or 10 s pass, and finally closes without sending headers.
        server.createContext("/slow.xml", exchange -> {
            slowRequested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        // Track URIs are built from this base so that they contain the real port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The setter and getter are static, so a playlist could carry over from an earlier test
        // unless it is cleared here.
        setPlaylist(null);
    }

    @After
    public void tearDown() {
        // Releasing first lets a held /slow.xml handler return instead of waiting out its 10 s.
        release.countDown();
        server.stop(0);
        setPlaylist(null);
    }

    @Test
    public void savedPlaylistLoadsBackWithTheSameTracksWhileFresh() {
        // The three tracks are of type asset, remote and stream.
        setArrays("intro.mp3|" + base + "/song.mp3|" + base + "/live", "Intro|Song|Live",
                "First|Second|Third", "asset|remote|stream");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio/playlist";
        // The wrapped context returns the test Resources, so the builder reads the arrays defined
        // above.
        Playlist built = builder.fromResources(contextWithArrays(), FILES, TITLES, DESCRIPTIONS, TYPES).build();
        setPlaylist(built);

        run(intent("action.SAVE", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // With the playlist cleared, the one that LOAD produces can only come from the saved file.
        setPlaylist(null);
        run(intent("action.LOAD", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        // The PLAYLIST_ID extra carries the builder's path.
        assertEquals("Audio/playlist", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(describe(built), describe(playlist()));
        assertEquals("Audio/playlist", playlist().folder);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // An empty description still splits to one empty element, so all four arrays have length
        // 1.
        setArrays("a.mp3", "A", "", "asset");
        setPlaylist(new Playlist.PlaylistBuilder(app).fromResources(contextWithArrays(),
                FILES, TITLES, DESCRIPTIONS, TYPES).build());
        run(intent("action.SAVE", "list.json"));
        setPlaylist(null);

        Intent load = intent("action.LOAD", "list.json");
        // With a maximum age of 1 ms and a 20 ms sleep before loading, the saved file is older
        // than the limit.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Thread.sleep(20);
        run(load);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(playlist());

        // A filename that was never saved yields NOT_FOUND.
        run(intent("action.LOAD", "other.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandFetchesThePodcastFeedAndSaves() {
        // The middle track is a podcast whose URI points at the feed, and its description is
        // empty.
        setArrays("intro.mp3|" + base + "/feed.xml|" + base + "/live", "Intro|Talks|Live",
                "First||Third", "asset|podcast|stream");
        // The skeleton has a path but no tracks, so EXPAND takes its tracks from the resource ids
        // in the intent.
        setPlaylist(skeleton());
        Intent expand = intent("action.EXPAND", "expanded.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        // The test requires exactly these two broadcasts, with the expansion reported before the
        // save.
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                actions());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = playlist();
        // The podcast entry is replaced by its two episodes as REMOTE tracks, while the asset and
        // the stream stay, and "stream" maps to LIVE_STREAM.
        assertEquals("intro.mp3 Intro ASSET|http://127.0.0.1/ep2.mp3 Episode 2 REMOTE"
                + "|http://127.0.0.1/ep1.mp3 Episode 1 REMOTE|" + base + "/live Live LIVE_STREAM",
                describe(expanded));
        AudioItem episode = expanded.getItem(1);
        // Episode 2 takes the channel author as its artist and the channel title as its album.
        assertEquals("The second one Ann Host Loopback talks 2024",
                episode.description + " " + episode.artist + " " + episode.album + " " + episode.year);
        assertEquals("The first one Guest", expanded.getItem(2).description + " " + expanded.getItem(2).artist);
        assertEquals("Talks from this machine|Ann Host|http://127.0.0.1/talks.png|http://127.0.0.1/talks",
                expanded.description + "|" + expanded.author + "|" + expanded.imageUrl + "|" + expanded.link);

        // Loading the saved file gives the same tracks, which shows that SAVE_AFTER_EXPANDING
        // wrote the expanded list.
        run(intent("action.LOAD", "expanded.json"));
        assertEquals(describe(expanded), describe(playlist()));

        // The server has no /missing.xml context, so it answers 404 and the expansion fails.
        setArrays(base + "/missing.xml", "Gone", "", "podcast");
        run(intent("action.EXPAND", "expanded.json"));
        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The single podcast track points at /slow.xml, so the expansion blocks in the feed
        // request.
        setArrays(base + "/slow.xml", "Slow", "", "podcast");
        setPlaylist(skeleton());
        final Intent expand = intent("action.EXPAND", "");
        // create() runs onCreate only; handleIntent is not called because it would block the test
        // thread in the held request.
        final IntentService manager = IntentServiceController.of(create.apply(resources), expand).create().get();
        // onHandleIntent is protected, so it is reached by reflection.
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // A one-element array lets the lambda pass a failure back to the test thread.
        final Throwable[] failure = new Throwable[1];
        // The manager's own worker thread would run this; here the test's thread stands in for it.
        Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(manager, expand);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        // Waiting until the feed has been requested guarantees the CANCEL arrives while the
        // expansion is in progress.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, status());

        // CANCEL is delivered through onStartCommand while the worker is still inside
        // onHandleIntent.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        worker.join(10000);
        assertNull(failure[0]);
        // Idling delivers the broadcasts posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // After the cancel, the playlist has no tracks.
        assertEquals(0, playlist().size());
    }

    private Playlist skeleton() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio/feeds";
        return builder.build();
    }

    private Context contextWithArrays() {
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * A limit of -1 keeps empty fields, so "First||Third" becomes three elements and the arrays
     * stay aligned by index.
     */
    private void setArrays(String files, String titles, String descriptions, String types) {
        arrays.put(FILES, files.split("\\|", -1));
        arrays.put(TITLES, titles.split("\\|", -1));
        arrays.put(DESCRIPTIONS, descriptions.split("\\|", -1));
        arrays.put(TYPES, types.split("\\|", -1));
    }

    /**
     * The intent is explicit to the manager class and names the file and all four resource ids.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + action, null, app, managerClass);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        return intent;
    }

    /** Starts a fresh manager with the intent and waits for its broadcasts. */
    private void run(Intent intent) {
        // Clearing first means last() and actions() see only this run's broadcasts.
        broadcasts.clear();
        // Each run uses a new manager that goes through onCreate, handles the intent on the test
        // thread and is destroyed; only the static playlist and the saved files carry over.
        IntentServiceController.of(create.apply(resources), intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // This throws if the run sent no broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Produces "uri title TYPE" for each track, joined with |, for example "intro.mp3 Intro
     * ASSET|...".
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(i > 0 ? "|" : "").append(item.uri).append(' ').append(item.title).append(' ')
                    .append(item.type.name());
        }
        return text.toString();
    }

    /**
     * A null type selects the no-argument method. Invoking with a null receiver requires the
     * method to be static. Reflection failures become AssertionErrors so that a missing method
     * fails the test.
     */
    private Object call(String name, Class<?> type, Object arg) {
        try {
            Method method = type == null ? managerClass.getDeclaredMethod(name)
                    : managerClass.getDeclaredMethod(name, type);
            method.setAccessible(true);
            return type == null ? method.invoke(null) : method.invoke(null, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void setPlaylist(Playlist playlist) {
        call(setter, Playlist.class, playlist);
    }

    private Playlist playlist() {
        return (Playlist) call(getter, null, null);
    }

    private PlaylistStatus status() {
        // The status reader takes a ContextWrapper, and the Application qualifies as one.
        return (PlaylistStatus) call(statusReader, ContextWrapper.class, app);
    }
}
