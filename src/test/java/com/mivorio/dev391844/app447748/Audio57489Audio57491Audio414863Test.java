package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio57489, Audio57491 and Audio414863 opened from the launcher and bound to a real AudioService:
 * the intents a screen starts go to the service or to its playlist manager, and their broadcasts
 * drive the screen. Each screen's network tracks point at its own port of this machine, where the
 * tests serve the podcast feed and the live stream's status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio57489Audio57491Audio414863Test {
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\"><channel><title>Evening shows</title>"
            + "<item><title>First show</title><description>The first one</description>"
            + "<enclosure url=\"http://127.0.0.1:8489/shows/first.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Second show</title>"
            + "<enclosure url=\"http://127.0.0.1:8489/shows/second.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[] {"Audio57489", 8489, "Evening chime|First show|Second show|Evening live",
                        "http://127.0.0.1:8489/shows/first.mp3", "gettingTrackItem"},
                new Object[] {"Audio57491", 8491, "Morning bell|Morning talk|Morning live",
                        "http://127.0.0.1:8491/audio/morning_talk.mp3", "gettingTrackItem"},
                new Object[] {"Audio414863", 8863, "Night tone|Night talk|Night radio live",
                        "http://127.0.0.1:8863/audio/night_talk.mp3", "pendingItem"});
    }

    private final Class<? extends Activity> screen;
    private final int port;
    private final List<String> rows;
    private final boolean expandable;
    /** Row 1 is a remote file, row 0 a bundled asset, the last row the live stream. */
    private final String remote;
    private final int live;
    private final String pendingField;

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private final List<Intent> managerIntents = new ArrayList<Intent>();
    private HttpServer server;
    private final AtomicInteger feedRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Night &amp; Day</body></html>";
    /** While set, the status page waits for it, so a fetch ends when the test says. */
    private volatile CountDownLatch statusGate;

    @SuppressWarnings("unchecked")
    public Audio57489Audio57491Audio414863Test(String name, int port, String rows, String remote,
            String pendingField) throws Exception {
        this.screen = (Class<? extends Activity>) Class.forName("com.mivorio.dev391844.app447748." + name);
        this.port = port;
        this.rows = Arrays.asList(rows.split("\\|"));
        // Only Audio57489's arrays hold a podcast feed.
        this.expandable = name.equals("Audio57489");
        this.remote = remote;
        this.live = this.rows.size() - 1;
        this.pendingField = pendingField;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(200000, 100));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            CountDownLatch gate = statusGate;
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/shows/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        close();
        serviceController.destroy();
        server.stop(0);
    }

    /** Leaves the screen, which unregisters its receivers from the process-wide broadcast manager. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void start(Intent intent) {
        close();
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        deliver();
    }

    /** Hands the started service intents to AudioService or to a playlist manager, then idles. */
    private void deliver() {
        for (int round = 0; round < 5; round++) {
            idle(0);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String target = intent.getComponent().getClassName();
                if (target.equals(AudioService.class.getName())) {
                    serviceController.withIntent(intent).startCommand(0, 1);
                } else {
                    managerIntents.add(intent);
                    try {
                        IntentService manager = (IntentService) Class.forName(target).newInstance();
                        IntentServiceController.of(manager, intent).create().handleIntent().destroy();
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the looper until the condition holds; the track info tasks run on background threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<String> shownRows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks its track info entry (context menu group 6). */
    private void trackInfo(int position) {
        shownRows();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        assertEquals(1, menu.size());
        MenuItem item = menu.getItem(0);
        assertEquals(6, item.getGroupId());
        activity.onContextItemSelected(item);
        deliver();
    }

    private TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private boolean dialogShows(String title) {
        TextView text = dialogText(R.id.title_text);
        return text != null && ShadowDialog.getLatestDialog().isShowing() && title.equals(text.getText().toString());
    }

    /**
     * Closes dialog 2 with its OK button. Android prepares a managed dialog on every showing,
     * Robolectric only when it creates it, so the dialog is removed too, for the next showing to
     * render.
     */
    private void closeTrackInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        activity.removeDialog(2);
    }

    private Object pendingItem() throws Exception {
        Field field = screen.getDeclaredField(pendingField);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void launcherOpensTheScreenWhichListsItsPlaylist() {
        Intent intent = LauncherTest.tap(screen.getName());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));

        start(intent);
        assertEquals(title, activity.getTitle().toString());
        assertEquals(rows, shownRows());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        if (!expandable) {
            // Built from the arrays: no playlist manager is asked.
            assertTrue(managerIntents.isEmpty());
            return;
        }
        // The feed row: no saved playlist, so the manager expanded the arrays, fetching the feed,
        // and saved the result; the next opening loads that file without fetching again.
        assertEquals(managerIntents.toString(), 2, managerIntents.size());
        assertTrue(managerIntents.get(1).getAction().endsWith("action.EXPAND"));
        assertEquals(1, feedRequests.get());
        managerIntents.clear();
        start(new Intent(app, screen));
        assertEquals(rows, shownRows());
        assertEquals(1, managerIntents.size());
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void aTappedRowPlays() {
        start(new Intent(app, screen));
        shownRows();
        row(1).performClick();
        deliver();
        idle(100);
        deliver();

        assertTrue(service.isPlaying());
        assertEquals(remote, service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(rows.get(1), text(R.id.track_title));
        assertEquals("3:20", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void trackInfoForALiveStreamAndFilesAndItsFailureToast() throws Exception {
        start(new Intent(app, screen));
        String separator = System.getProperty("line.separator");

        trackInfo(live);
        await(() -> dialogShows(rows.get(live) + separator + separator + "Night & Day"));
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeTrackInfo();

        // A file's tags; paused playback stops blinking its time while the info shows.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        row(1).performClick();
        deliver();
        idle(100);
        deliver();
        activity.findViewById(R.id.pause).performClick();
        deliver();
        idle(Blinker.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        trackInfo(1);
        await(() -> dialogShows(rows.get(1)));
        assertEquals("Loopback Band", dialogText(R.id.artist_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        idle(3 * Blinker.PERIOD_MILLIS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals("3:20", text(R.id.time_total));
        closeTrackInfo();

        // A bundled asset without tags shows its title and description.
        trackInfo(0);
        await(() -> dialogShows(rows.get(0)));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        assertTrue(dialogText(R.id.description_text).getText().toString().startsWith("A short"));
        closeTrackInfo();

        // The stream's fetch ends while dialog 3 is up, and the screen is recreated before the
        // dialog change runs: the restored dialog 3 has no item left and gives way to the toast.
        statusPage = "<html><body>not a status page</body></html>";
        statusGate = new CountDownLatch(1);
        trackInfo(live);
        statusGate.countDown();
        for (int i = 0; i < 500 && pendingItem() != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(pendingItem());
        controller.recreate();
        activity = controller.get();
        deliver();
        // Android brings dialog 3 back and prepares it; Robolectric restores no managed dialogs,
        // so the test shows it that way.
        activity.showDialog(3);
        idle(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
