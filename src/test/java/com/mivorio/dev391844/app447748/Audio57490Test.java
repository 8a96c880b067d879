/*
 * Tests the Audio57490 playlist screen end to end: each test opens it, drives it through clicks,
 * menus, context-menu items and the seek bar, and checks both the views and the bound
 * AudioService. Network track info comes from a loopback status page whose handler counts requests
 * and blocks on a semaphore, so a test can hold a fetch while the progress dialog is up.
 * Recreation tests rebuild the activity and reshow its dialogs by hand, then check that modes, the
 * playing track and the info dialog carry over.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio57490 opened as the launcher opens it and bound to a real AudioService: the intents the
 * screen starts for the service are handed to it, its broadcasts drive the screen. The network
 * tracks point at port 8490 of this machine, where the track-info tests serve the status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio57490Test extends AudioScreenTestBase<Audio57490> {
    /**
     * Both URLs are given media info in setUp, the remote file with 125000 ms and the live stream
     * with 0 ms. The status page for the live stream is served from the same host and port.
     */
    private static final String REMOTE = "http://127.0.0.1:8490/audio/evening-talk.mp3";
    private static final String LIVE = "http://127.0.0.1:8490/live";

    /**
     * Incremented on every status-page request before the gate, so a request counts even while it
     * is held back.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** The status page is sent once a permit is free: a test can hold a fetch back. */
    private final Semaphore gate = new Semaphore(100);

    public Audio57490Test() {
        super(Audio57490.class);
    }

    @Before
    public void setUp() {
        // 125000 ms becomes the seek bar maximum and the "2:05" total in the play test: 125 s is 2
        // min 5 s.
        addMediaInfo(REMOTE, 125000);
        addMediaInfo(LIVE, 0);
    }

    /**
     * Android brings back a dialog that showed when the screen was recreated: onCreateDialog, then
     * onPrepareDialog, then show. Robolectric keeps dialogs apart from the activity and restores
     * none, so the test shows it that way.
     */
    private void restoreDialog(int id) {
        // idle(0) runs the main-looper work the show posts, so the dialog is ready to be checked
        // right after.
        activity.showDialog(id);
        idle(0);
    }

    /** Serves the live stream's status page, counting the requests. */
    private void serveStatusPage(final String statusPage) throws Exception {
        // The handler runs on the server's thread, so acquireUninterruptibly blocks only that
        // request; the screen's fetch waits while the main looper stays free.
        serve(8490).page("/7.html", () -> {
            statusRequests.incrementAndGet();
            gate.acquireUninterruptibly();
            return statusPage;
        });
    }

    @Test
    public void launcherOpensTheScreenWhichListsItsPlaylist() {
        startFromLauncher();
        // The rows come in array order, so index 0 is the asset, 1 the remote file and 2 the live
        // stream, as the context-menu tests expect.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Bells", rowTitle(0));
        assertEquals("Evening Talk", rowTitle(1));
        assertEquals("Radio 57490 Live", rowTitle(2));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // Not expandable: built from the arrays, without a refresh entry or a playlist manager.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        // Launching starts no service other than AudioService, and the playlist id combines the
        // screen's class name with the ids in its path.
        assertTrue(otherServices.isEmpty());
        assertEquals("Audio57490/playlist_447748_391844_57490", service.getPlaylist().id);
    }

    @Test
    public void tappingARowPlaysItAndPauseShowsPlayAndBlinksTheTime() {
        start();
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Talk", text(R.id.track_title));
        // The total comes from the 125000 ms registered in setUp; the current time starts at zero
        // because nothing has been seeked yet.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // After one blink period the paused current time is hidden; pressing play below makes it
        // visible again.
        idle(Blinker.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopPrevNextAndSeekingDriveTheService() {
        start();
        playRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would; deliver() hands the
        // resulting intent to the service. 75000 ms is 75 s, which shows as "1:15".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        deliver();
        assertEquals(75, service.getCurrentPosition() / 1000);
        assertEquals("1:15", text(R.id.time_current));

        // Next moves from row 1 to row 2 and updates the title; prev goes back to row 1.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Radio 57490 Live", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // Stop clears the title to an empty string, not the no_track text shown on launch.
        assertEquals("", text(R.id.track_title));

        playRow(2);
        // The stop item in the options menu stops the live row as the button does.
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheirModes() {
        start();
        // Each click toggles shuffle, shows a toast and stores the mode name in the modes
        // preferences as well as on the playlist.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());

        // Repeat cycles through one track, all songs and off, so three clicks return it to off and
        // store "OFF".
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        // The menu items set the modes directly rather than cycling them.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        // After recreation the options menu's checked items, and the playlist's repeat mode, come
        // from the stored modes.
        recreate();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareFromTheMenuAndARowSendsTheTrackDescription() {
        start();
        menu(R.id.share);
        // With no track playing, the shared text uses the app name; once a track plays, it uses
        // the track's title followed by its URL.
        assertEquals("Listening to Mivorio", sharedText());

        playRow(1);
        menu(R.id.share);
        assertEquals("Listening to Evening Talk " + REMOTE, sharedText());

        // Context item 4 shares the long-pressed row rather than the playing one; the asset row
        // gets no URL appended, while the live row does.
        assertTrue(contextItem(0, 4));
        assertEquals("Listening to Bells", sharedText());
        assertTrue(contextItem(2, 4));
        assertEquals("Listening to Radio 57490 Live " + LIVE, sharedText());
    }

    @Test
    public void trackInfoForALiveStreamAnAssetAndARemoteFile() throws Exception {
        serveStatusPage("<html><body>7,1,20,50,5,96,Night &amp; Day</body></html>");
        start();
        // The dialog title joins the stream title and song title with two platform line
        // separators.
        String separator = System.getProperty("line.separator");

        assertTrue(contextItem(2, 6));
        // The fetch runs off the main thread, so the test waits for the dialog title instead of
        // asserting right away.
        await(() -> dialogTitle() != null);
        assertEquals("Radio 57490 Live" + separator + separator + "Night & Day", dialogTitle());
        String shoutcast = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        // By these assertions, the first (7) and fifth (5) fields of the status line are the
        // listener counts, the sixth (96) is the bitrate, and the last field, with &amp;
        // unescaped, is the song title.
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 96)));
        // A live stream's dialog hides the file-tag rows such as the artist.
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeInfo();

        assertTrue(contextItem(0, 6));
        await(() -> "Bells".equals(dialogTitle()));
        // The asset's info comes from the app's own description, with the status section hidden.
        assertEquals("A short chime that ships with the app.", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // Shadow metadata for the remote URL supplies an artist and a year; the album, which is
        // not given, is hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Talkers");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        assertTrue(contextItem(1, 6));
        await(() -> "Evening Talk".equals(dialogTitle()));
        assertEquals("Loopback Talkers", dialogText(R.id.artist_text).getText().toString());
        assertEquals("2019", dialogText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
        // Once a fetch finishes, the field that marks a fetch in progress is cleared.
        assertNull(activity.gettingTrackItem);
    }

    @Test
    public void aFetchEndedBeforeARestoreShowsTheFailureToastAndABadStatusPageIsNotFetchedAgain() throws Exception {
        serveStatusPage("<html><body>no status here</body></html>");
        start();
        // The fetch ends while the progress dialog is up, and the screen is recreated before the
        // posted dialog change runs: the restored progress dialog has nothing to fetch.
        gate.drainPermits();
        assertTrue(contextItem(2, 6));
        // Releasing 100 restores the gate for later requests and lets the held one finish.
        gate.release(100);
        // Runs main-looper tasks one at a time, for up to about 5 s (500 × 10 ms), and stops as
        // soon as the fetch clears gettingTrackItem, so tasks posted after that point stay queued.
        for (int i = 0; i < 500 && activity.gettingTrackItem != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(activity.gettingTrackItem);
        // Dialog 3, the progress dialog, is still showing when the activity is recreated.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        recreate();
        restoreDialog(3);
        // The restored progress dialog has no fetch to run, so the failure toast is shown.
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());

        // The stream is remembered as bad, across the recreate: its info shows without another
        // request, with no status section.
        assertEquals(LIVE, activity.lastBadStreamUrl);
        assertTrue(contextItem(2, 6));
        await(() -> "Radio 57490 Live".equals(dialogTitle()));
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        // Across both info requests, only the first reached the server.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        // Write-settings access is refused at the start, so the ringtone path has to go through
        // its screen.
        allowWriteSettings(false);
        start();

        // Ringtone: the write-settings screen first, then the storage permission.
        assertTrue(contextItem(0, 1));
        allowWriteSettingsOnItsScreen();
        // The ringtone path requests storage with code 1; the notification path below uses code 2.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStoragePermission();
        // Each started intent is removed once checked, so the final isEmpty shows that none of the
        // refusals started the service.
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extras carry the RINGTONE prefix; in these assertions, ringtone maps to type 1,
        // notification to 2 and alarm to 4.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Bells", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio57490/playlist_447748_391844_57490", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        // Notification sound: the storage rationale first, then the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With the rationale flag set, a dialog comes first, and its positive button leads to the
        // permission request.
        assertTrue(contextItem(1, 2));
        pressPositive();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStoragePermission();
        assertEquals(2, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Alarm, with the permission held, goes straight to the service.
        shadowOf(app).grantPermissions(STORAGE);
        // With storage granted and write settings already allowed, the alarm item starts the
        // service immediately.
        assertTrue(contextItem(0, 3));
        assertEquals(4, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Refusals: a live stream, no external storage, no telephony.
        assertTrue(contextItem(2, 3));
        // Item 3 is the alarm sound, and a live stream row is refused with a toast that names it.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(0, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This menu is built while telephony is still present, so the ringtone item is still there
        // when picked; picking it then gives the Wi-Fi toast, while a menu built afterwards does
        // not accept the item.
        ContextMenuBuilder menu = contextMenu(0);
        noTelephony();
        assertTrue(pick(menu, 1));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        assertFalse(contextItem(0, 1));
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        start();
        // With nothing playing, the goto item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        start();
        playRow(1);
        // The info dialog is opened for row 0 while row 1 is playing, so the test can check after
        // recreation that each is kept separately.
        assertTrue(contextItem(0, 6));
        await(() -> "Bells".equals(dialogTitle()));

        recreate();
        // The flag survives recreation, and dialog 2 is the info dialog that restoreDialog brings
        // back.
        assertTrue(activity.showingTrackInfo);
        restoreDialog(2);
        assertEquals("Bells", dialogTitle());
        assertEquals("A short chime that ships with the app.", dialogText(R.id.description_text).getText().toString());
        assertEquals("Evening Talk", text(R.id.track_title));
        assertEquals("Radio 57490 Live", rowTitle(2));
        assertTrue(shown(R.id.pause));
    }
}
