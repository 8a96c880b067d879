/*
 * Drives AudioService through start intents and direct calls, with ShadowMediaPlayer registering
 * three tracks of 10000 ms that each take 100 ms to prepare. A local broadcast receiver turns
 * every service broadcast into a string in events, so each test compares the exact order of state,
 * text and track changes. Time moves only through idle, which runs the main looper's queued and
 * delayed tasks. Each stage of playback (preparing, a track's end, a retry delay) is therefore
 * reached by idling for its length.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The shadow media player finds a track by its exact data source string, so the items built in
     * playlist() must use this same prefix.
     */
    private static final String URL = "http://127.0.0.1/audio/";
    private static final int DURATION = 10000;
    /**
     * Each registered track's preparation delay. Idling this long after a play lets preparation
     * finish, so the state reaches Playing.
     */
    private static final int PREPARE = 100;

    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * One string per broadcast, in arrival order. Tests clear it before a step so that only that
     * step's broadcasts are compared.
     */
    private final List<String> events = new ArrayList<String>();
    private String errorMessage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"a", "b", "c"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev391844.app447748.broadcast." + action);
        }
        // An intent carrying a category passes the filter only if the filter has that category
        // too, so broadcasts in the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the action's last segment, e.g.
                // "com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED" becomes
                // "STATE_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String p = "com.mivorio.dev391844.app447748.extra.";
                if (action.equals("STATE_CHANGED")) {
                    // States are recorded by bare name, such as "Preparing", "Playing" or
                    // "Stopped".
                    events.add(intent.getStringExtra(p + "STATE"));
                } else if (action.equals("POSITION_CHANGED")) {
                    events.add("POSITION " + intent.getIntExtra(p + "SEEK_POSITION", -1));
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("TEXT " + intent.getStringExtra(p + "NOW_PLAYING_TEXT"));
                } else {
                    // TRACK_CHANGED and ERROR are recorded by their names; an ERROR also keeps its
                    // message for the failure tests.
                    if (action.equals("ERROR")) {
                        errorMessage = intent.getStringExtra(p + "ERROR_MESSAGE");
                    }
                    events.add(action);
                }
            }
        }, filter);
        // The service is only created here. Each test sends its own commands through send(),
        // reusing this controller.
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev391844.app447748.audio.action.START")).create();
        // A screen reaches the service through the binder it gets from the bind.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(controller.getIntent());
        service = (AudioService) binder.serviceReference.get();
        playlist = playlist("test");
        // Every test starts from the three-item playlist "test", set on the same instance the
        // binder refers to.
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String id) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String name : new String[]{"a", "b", "c"}) {
            // The title is the uppercased name, e.g. "b" gives "B", which later shows up as the
            // now-playing text and in the error message.
            items.add(new AudioItem(URL + name + ".mp3", name.toUpperCase(), null, AudioItem.Type.REMOTE));
        }
        return new Playlist(id, items);
    }

    /**
     * Integer.MIN_VALUE means "no index": the intent then carries no TRACK_INDEX extra. After the
     * command runs, idle(0) lets the service's posted work and broadcasts through.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index != Integer.MIN_VALUE) {
            intent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
        // Waits out the preparation delay so playback has started when play() returns.
        idle(PREPARE);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playOfAnIndexPlaysThatItemAfterPreparing() {
        play(1);
        // A fresh play announces the track, then its text, then Preparing, and Playing once
        // preparation ends.
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT B", "Preparing", "Playing"), events);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isPrepared() && service.isStreaming());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void pauseResumesWithPlayAndStops() {
        play(0);
        idle(3000);
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        idle(3000);
        // While paused the position does not move, even after 3000 ms of looper time.
        assertEquals(position, service.getCurrentPosition());
        events.clear();
        // The play button resends the current index: the paused track resumes.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), events);
        assertEquals(position, service.getCurrentPosition());
        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        assertEquals("Stopped", events.get(events.size() - 1));
        // After a stop the position reads -1 and there is no current item.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void nextAndPreviousMoveAndPlay() {
        play(0);
        send(service.getNextAction(), Integer.MIN_VALUE);
        idle(PREPARE);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        events.clear();
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        idle(PREPARE);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT A", "Preparing", "Playing"), events);
    }

    @Test
    public void seekToMovesThePosition() {
        play(0);
        events.clear();
        service.seekTo(4000);
        idle(0);
        assertEquals(Arrays.asList("POSITION 4000"), events);
        assertEquals(4000, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // OFF: the next item plays, and after the last one the service stops.
        play(1);
        // Idling by the track's length ends item 1; idling by PREPARE lets item 2 finish
        // preparing.
        idle(DURATION);
        idle(PREPARE);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        idle(DURATION);
        // With repeat OFF, the end of the last item (index 2) stops the service instead of moving
        // on.
        assertTrue(service.isStopped());

        // ONE_TRACK replays the same item.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        events.clear();
        idle(DURATION);
        idle(PREPARE);
        // With ONE_TRACK, the track's end gives the same broadcasts as a fresh play of item 1.
        assertEquals(Arrays.asList("TRACK_CHANGED", "TEXT B", "Preparing", "Playing"), events);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last item to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        play(2);
        idle(DURATION);
        idle(PREPARE);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingDataSourceIsRetriedThenReported() {
        // Setting track B as data source now throws, so each attempt fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "b.mp3"), new IOException("unreachable"));
        play(1);
        // The first attempt fails during play(1); retryCount is 1, and no error is reported yet.
        assertEquals(1, service.retryCount);
        assertFalse(events.contains("ERROR"));
        idle(AudioService.RETRY_DELAY_MILLIS);
        assertEquals(2, service.retryCount);
        assertFalse(events.contains("ERROR"));
        idle(AudioService.RETRY_DELAY_MILLIS);
        // The third failure, after two retry delays, stops the service. The first two events
        // (track change and text) are skipped, leaving Preparing, Stopped and ERROR.
        assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR"), events.subList(2, events.size()));
        assertEquals("Unable to play B", errorMessage);
        assertTrue(service.isStopped());
    }

    @Test
    public void failureWhilePlayingPlaysAgainUntilTheRetriesRunOut() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
        // Track C now fails 2000 ms into playback, each time it plays.
        info.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "c.mp3"), info);
        play(2);
        idle(2000);
        assertEquals(1, service.retryCount);
        // After the retry delay and preparation, the track has played again for 1000 ms more.
        idle(AudioService.RETRY_DELAY_MILLIS + PREPARE + 1000);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 1000);
        idle(1000 + AudioService.RETRY_DELAY_MILLIS + PREPARE + 2000);
        assertEquals(2, service.retryCount);
        // Skipping the first play's four events leaves two rounds of Preparing and Playing, one
        // per retry, then Stopped and ERROR.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped", "ERROR"),
                events.subList(4, events.size()));
        assertEquals("Unable to play C", errorMessage);
        assertTrue(service.isStopped());
    }

    @Test
    public void boundScreenGetsTheInstanceItSetWithoutRestartingPlayback() {
        play(0);
        events.clear();
        Playlist reloaded = playlist("test");
        // A new instance with the same id is swapped in with no broadcast, and the current track
        // keeps playing.
        service.setPlaylist(reloaded);
        assertSame(reloaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysWhenLoaded() {
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", 2);
        intent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_ID", "other");
        // The PendingIntent tells the service how to load playlist "other", which it lacks.
        intent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // Instead of playing, the service starts the load intent and stays stopped until that
        // playlist arrives.
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // A loaded playlist whose id differs from the requested one is ignored.
        AudioService.onPlaylistLoaded(playlist("unrelated"));
        idle(PREPARE);
        assertTrue(service.isStopped());
        Playlist other = playlist("other");
        AudioService.onPlaylistLoaded(other);
        // The matching playlist becomes current. idle(0) runs the play it posts, and idle(PREPARE)
        // lets item 2 prepare.
        idle(0);
        idle(PREPARE);
        assertSame(other, service.getPlaylist());
        assertSame(other.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
