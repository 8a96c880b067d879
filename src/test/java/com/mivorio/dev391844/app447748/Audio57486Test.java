/*
 * Drives the Audio57486 screen through the helpers of AudioScreenTestBase. start or
 * startFromLauncher opens the screen. playRow, click, menu and contextItem act on it, and deliver
 * and idle run the main looper so that service broadcasts reach the views. setUp registers media
 * durations for the two network tracks before each test. The tests cover playback controls, the
 * blinking time while paused, sharing, track info dialogs fed by a local status page, the ringtone
 * permission steps, and the state kept across a recreate.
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
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio57486 as the launcher opens it, bound to a real AudioService: the intents the screen sends
 * to the service are handed to it, and its broadcasts drive the screen. The playlist's network
 * tracks point at port 8486 of this machine, where the track-info tests start a server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio57486Test extends AudioScreenTestBase<Audio57486> {
    /**
     * REMOTE is row 1 and LIVE is row 2 of the playlist, as the share and context menu assertions
     * show.
     */
    private static final String REMOTE = "http://127.0.0.1:8486/audio/afternoon_tune.mp3";
    private static final String LIVE = "http://127.0.0.1:8486/radio/live";

    public Audio57486Test() {
        super(Audio57486.class);
    }

    @Before
    public void setUp() {
        // A duration of 200000 ms is 200 s, which TimeFormatter shows as 3:20. The live stream
        // gets 0.
        addMediaInfo(REMOTE, 200000);
        addMediaInfo(LIVE, 0);
    }

    @Test
    public void launcherOpensTheScreenWhichListsThePlaylist() {
        startFromLauncher();
        // Three rows: the bundled asset at 0, the remote file at 1 and the live stream at 2.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Bundled bell", rowTitle(0));
        assertEquals("Loopback radio", rowTitle(2));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // Not expandable: built from the arrays, with no refresh entry and no playlist manager.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        // otherServices collects intents for services other than AudioService, so an empty list
        // means no playlist manager was started.
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void tappingARowPlaysItAndPauseShowsPlayAndBlinksTheTime() {
        start();
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Afternoon tune", text(R.id.track_title));
        assertEquals("3:20", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row shows a state marker.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, time_current is hidden after one PERIOD_MILLIS and shown again after the
        // next.
        idle(Blinker.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(Blinker.PERIOD_MILLIS);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        // Three periods after play with the time still visible show that the blinking stopped.
        idle(3 * Blinker.PERIOD_MILLIS);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopPrevNextAndSeekingDriveTheService() {
        start();
        playRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. deliver then passes the resulting
        // intent and broadcast along, so 61000 ms becomes position 61 s and shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals(61, service.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Loopback radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // After stop the title is empty, not the no_track text shown before anything played.
        assertEquals("", text(R.id.track_title));

        // The menu's stop also reaches the service.
        playRow(1);
        // clickMenuItem only dispatches the item, so deliver is still needed before the service's
        // state changes.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheirModes() {
        start();
        assertShuffleAndRepeatModesChangeAndAreKept();
    }

    @Test
    public void shareFromTheMenuAndARowSendsTheTrackDescription() {
        start();
        menu(R.id.share);
        // With nothing playing, the shared text names no track.
        assertEquals("Listening to Mivorio", sharedText());

        playRow(1);
        menu(R.id.share);
        // A network track's share text ends with its URL, and the bundled asset's text has none.
        assertEquals("Listening to Afternoon tune " + REMOTE, sharedText());

        // contextItem long-presses the row and picks the entry in the given context menu group;
        // group 4 is share.
        assertTrue(contextItem(0, 4));
        assertEquals("Listening to Bundled bell", sharedText());
        assertTrue(contextItem(2, 4));
        assertEquals("Listening to Loopback radio " + LIVE, sharedText());
    }

    @Test
    public void trackInfoForALiveStreamAnAssetAndARemoteFile() throws Exception {
        // The numbers follow the order of TrackMetadata's constructor parameters: 12 current
        // listeners, status 1, peak 30, max 100, 9 unique, bitrate 128. The title is HTML-escaped
        // here and expected unescaped in the dialog.
        serve(8486).page("/7.html", () -> "<html><body>12,1,30,100,9,128,Evening &amp; Night</body></html>");
        start();
        // The dialog's title text joins the row title and the song title with a blank line built
        // from the platform line separator.
        String separator = System.getProperty("line.separator");

        assertTrue(contextItem(2, 6));
        // await is needed because the dialog only appears once the background fetch has ended.
        await(() -> dialogText(R.id.title_text) != null);
        assertEquals("Loopback radio" + separator + separator + "Evening & Night",
                dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        // A live stream has no artist tag, so that field is hidden with GONE rather than left
        // empty.
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeInfo();

        assertTrue(contextItem(0, 6));
        // Group 6 on the bundled asset shows its description and hides the stream status section.
        await(() -> "Bundled bell".equals(dialogTitle()));
        assertEquals("A short bell that ships with the app.", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // The artist tag must be registered on the shadow retriever before the info is requested,
        // because the fetch reads it.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        assertTrue(contextItem(1, 6));
        await(() -> dialogText(R.id.artist_text) != null
                && dialogText(R.id.artist_text).getVisibility() == View.VISIBLE);
        assertEquals("Loopback Band", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Afternoon tune", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void progressDialogRestoredAfterTheFetchEndedShowsTheFailureToast() throws Exception {
        // A body that is not the comma-separated status line makes the stream's fetch fail.
        serve(8486).page("/7.html", () -> "<html><body>not a status page</body></html>");
        start();
        assertTrue(contextItem(2, 6));
        await(() -> dialogText(R.id.title_text) != null);
        assertEquals("Loopback radio", dialogText(R.id.title_text).getText().toString());
        // The stream whose page is no status page is not queried again.
        assertEquals(LIVE, activity.lastBadStreamUrl);

        recreate();
        // The platform restores a progress dialog that was up at the save; Robolectric keeps no
        // managed dialogs across a recreate, so the test shows it as the restore would.
        activity.showDialog(3);
        // Running the looper prepares the restored dialog 3. With the fetch already over, it
        // closes and shows the failure toast.
        deliver();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        // Write-settings starts refused, so the first ringtone request goes to its settings screen
        // before storage is asked.
        allowWriteSettings(false);
        start();

        // Ringtone: the write-settings screen first, then the storage permission.
        assertTrue(contextItem(0, 1));
        allowWriteSettingsOnItsScreen();
        // Request code 1 is the storage request made for group 1, the ringtone entry.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        answerStoragePermission();
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Groups 1, 2 and 3 send types 1, 2 and 4, which are RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM values.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Bundled bell", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // The folder is the screen's class name and the playlist's name, joined by a slash.
        assertEquals("Audio57486/playlist_447748_391844_57486", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        // Notification sound and alarm with both permissions held go straight to the service.
        assertTrue(contextItem(1, 2));
        assertTrue(contextItem(0, 3));
        // Intents are removed in the order the services were started: notification first, then
        // alarm.
        assertEquals(2, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(4, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Refusals: a live stream, no external storage, no telephony.
        assertTrue(contextItem(2, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification entry refuses with a toast naming the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(0, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu is built while telephony is still present, so it still offers the ringtone
        // entry. Picking it after noTelephony gives the Wi-Fi toast, and a fresh contextItem(0, 1)
        // returns false.
        ContextMenuBuilder menu = contextMenu(0);
        noTelephony();
        assertTrue(pick(menu, 1));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(contextItem(0, 1));
        // None of the refusals started a service.
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        start();
        playRow(1);
        // The info dialog is opened for row 0 while row 1 plays, so after the recreate the playing
        // title and the dialog's content must come from different items.
        assertTrue(contextItem(0, 6));
        await(() -> dialogText(R.id.title_text) != null);

        recreate();
        assertEquals("Afternoon tune", text(R.id.track_title));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Afternoon tune", rowTitle(1));
        // The platform shows the info dialog again after a recreate; Robolectric keeps no managed
        // dialogs across one, so the test shows it as the restore would, from the saved content.
        assertTrue(activity.showingTrackInfo);
        // Dialog 2 is the track info dialog, and its fields must come from the state saved before
        // the recreate.
        activity.showDialog(2);
        assertEquals("Bundled bell", dialogText(R.id.title_text).getText().toString());
        assertEquals("A short bell that ships with the app.", dialogText(R.id.description_text).getText().toString());
    }
}
