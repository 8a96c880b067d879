package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio57489, Audio57491 and Audio414863 opened from the launcher and bound to a real AudioService:
 * the intents a screen starts go to the service or to its playlist manager, and their broadcasts
 * drive the screen. Each screen's network tracks point at its own port of this machine, where the
 * tests serve the podcast feed and the live stream's status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio57489Audio57491Audio414863Test extends AudioScreenTestBase<Activity> {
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
                        "http://127.0.0.1:8489/shows/first.mp3"},
                new Object[] {"Audio57491", 8491, "Morning bell|Morning talk|Morning live",
                        "http://127.0.0.1:8491/audio/morning_talk.mp3"},
                new Object[] {"Audio414863", 8863, "Night tone|Night talk|Night radio live",
                        "http://127.0.0.1:8863/audio/night_talk.mp3"});
    }

    private final int port;
    private final List<String> rows;
    private final boolean expandable;
    /** Row 1 is a remote file, row 0 a bundled asset, the last row the live stream. */
    private final String remote;
    private final int live;

    private final AtomicInteger feedRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Night &amp; Day</body></html>";
    /** While set, the status page waits for it, so a fetch ends when the test says. */
    private volatile CountDownLatch statusGate;

    public Audio57489Audio57491Audio414863Test(String name, int port, String rows, String remote) throws Exception {
        super(Class.forName("com.mivorio.dev391844.app447748." + name).asSubclass(Activity.class));
        this.port = port;
        this.rows = Arrays.asList(rows.split("\\|"));
        // Only Audio57489's arrays hold a podcast feed.
        this.expandable = name.equals("Audio57489");
        this.remote = remote;
        this.live = this.rows.size() - 1;
    }

    @Before
    public void setUp() throws Exception {
        addMediaInfo(remote, 200000);
        serve(port).page("/7.html", () -> {
            CountDownLatch gate = statusGate;
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return statusPage;
        }).page("/shows/feed.xml", () -> {
            feedRequests.incrementAndGet();
            return FEED;
        });
    }

    /** Every service the screens start besides AudioService is their playlist manager. */
    @Override
    protected boolean runsAsManager(String serviceClass) {
        return true;
    }

    private List<String> shownRows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(rowTitle(i));
        }
        return titles;
    }

    /** Long-presses a row and picks its track info entry (context menu group 6). */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        assertEquals(1, menu.size());
        assertEquals(6, menu.getItem(0).getGroupId());
        assertTrue(pick(menu, 6));
    }

    private TextView latestDialogText(int id) {
        return ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private boolean dialogShows(String title) {
        TextView text = latestDialogText(R.id.title_text);
        return text != null && ShadowDialog.getLatestDialog().isShowing() && title.equals(text.getText().toString());
    }

    /**
     * Closes dialog 2 with its OK button. Android prepares a managed dialog on every showing,
     * Robolectric only when it creates it, so the dialog is removed too, for the next showing to
     * render.
     */
    private void closeTrackInfo() {
        pressPositive();
        activity.removeDialog(2);
    }

    private Object pendingItem() {
        return ((AudioPlaylistActivity) activity).pendingItem;
    }

    @Test
    public void launcherOpensTheScreenWhichListsItsPlaylist() {
        String title = app.getString(app.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));

        startFromLauncher();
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
        start();
        assertEquals(rows, shownRows());
        assertEquals(1, managerIntents.size());
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void aTappedRowPlays() {
        start();
        playRow(1);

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
        start();
        String separator = System.getProperty("line.separator");

        trackInfo(live);
        await(() -> dialogShows(rows.get(live) + separator + separator + "Night & Day"));
        assertTrue(latestDialogText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, latestDialogText(R.id.artist_text).getVisibility());
        closeTrackInfo();

        // A file's tags; paused playback stops blinking its time while the info shows.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        playRow(1);
        click(R.id.pause);
        idle(Blinker.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        trackInfo(1);
        await(() -> dialogShows(rows.get(1)));
        assertEquals("Loopback Band", latestDialogText(R.id.artist_text).getText().toString());
        assertEquals(View.GONE, latestDialogText(R.id.shoutcast_text).getVisibility());
        idle(3 * Blinker.PERIOD_MILLIS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals("3:20", text(R.id.time_total));
        closeTrackInfo();

        // A bundled asset without tags shows its title and description.
        trackInfo(0);
        await(() -> dialogShows(rows.get(0)));
        assertEquals(View.GONE, latestDialogText(R.id.artist_text).getVisibility());
        assertTrue(latestDialogText(R.id.description_text).getText().toString().startsWith("A short"));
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
        recreate();
        // Android brings dialog 3 back and prepares it; Robolectric restores no managed dialogs,
        // so the test shows it that way.
        activity.showDialog(3);
        idle(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
