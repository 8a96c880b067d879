package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio57486 as the launcher opens it, bound to a real AudioService: the intents the screen sends
 * to the service are handed to it, and its broadcasts drive the screen. The playlist's network
 * tracks point at port 8486 of this machine, where the track-info tests start a server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio57486Test {
    private static final String REMOTE = "http://127.0.0.1:8486/audio/afternoon_tune.mp3";
    private static final String LIVE = "http://127.0.0.1:8486/radio/live";
    private static final String RINGTONE = "com.mivorio.dev391844.app447748.SetRingtoneService.";

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio57486> controller;
    private Audio57486 activity;
    /** Intents the screen started for services other than AudioService. */
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(200000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(0, 100));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // A screen left alive keeps drawing on the main looper, which the next test class shares.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Audio57486.class, intent).setup();
        activity = controller.get();
        deliver();
    }

    /** Hands the service intents the screen started to the AudioService, then lets the looper run. */
    private void deliver() {
        for (int round = 0; round < 5; round++) {
            idle(0);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    serviceController.withIntent(intent).startCommand(0, 1);
                } else {
                    otherServices.add(intent);
                }
            }
        }
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the looper until the condition holds; track info tasks run on background threads. */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void playRow(int position) {
        row(position).performClick();
        deliver();
        idle(100);
        deliver();
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private boolean contextItem(int position, int group) {
        return pick(contextMenu(position), group);
    }

    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private boolean pick(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                deliver();
                return true;
            }
        }
        return false;
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
    }

    private TextView dialogText(int id) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, so the dialog is removed rather than dismissed, for the next showing to render.
     */
    private void closeInfo() {
        activity.removeDialog(2);
    }

    private void serve(final String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8486), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Test
    public void launcherOpensTheScreenWhichListsThePlaylist() {
        Intent intent = LauncherTest.tap(Audio57486.class.getName());
        assertEquals(Audio57486.class.getName(), intent.getComponent().getClassName());

        start(intent);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Bundled bell", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Loopback radio", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // Not expandable: built from the arrays, with no refresh entry and no playlist manager.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void tappingARowPlaysItAndPauseShowsPlayAndBlinksTheTime() {
        start(new Intent(app, Audio57486.class));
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
        idle(Blinker.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(Blinker.PERIOD_MILLIS);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        idle(3 * Blinker.PERIOD_MILLIS);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopPrevNextAndSeekingDriveTheService() {
        start(new Intent(app, Audio57486.class));
        playRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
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
        assertEquals("", text(R.id.track_title));

        // The menu's stop also reaches the service.
        playRow(1);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheirModes() {
        start(new Intent(app, Audio57486.class));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);

        controller.recreate();
        activity = controller.get();
        deliver();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndARowSendsTheTrackDescription() {
        start(new Intent(app, Audio57486.class));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio", share.getStringExtra(Intent.EXTRA_TEXT));

        playRow(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Afternoon tune " + REMOTE, nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(contextItem(0, 4));
        share = nextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Bundled bell", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(contextItem(2, 4));
        assertEquals("Listening to Loopback radio " + LIVE, nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForALiveStreamAnAssetAndARemoteFile() throws Exception {
        serve("<html><body>12,1,30,100,9,128,Evening &amp; Night</body></html>");
        start(new Intent(app, Audio57486.class));
        String separator = System.getProperty("line.separator");

        assertTrue(contextItem(2, 6));
        await(() -> dialogText(R.id.title_text) != null);
        assertEquals("Loopback radio" + separator + separator + "Evening & Night",
                dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeInfo();

        assertTrue(contextItem(0, 6));
        await(() -> dialogText(R.id.title_text) != null
                && "Bundled bell".equals(dialogText(R.id.title_text).getText().toString()));
        assertEquals("A short bell that ships with the app.", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        assertTrue(contextItem(1, 6));
        await(() -> dialogText(R.id.artist_text) != null
                && dialogText(R.id.artist_text).getVisibility() == View.VISIBLE);
        assertEquals("Loopback Band", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Afternoon tune", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void progressDialogRestoredAfterTheFetchEndedShowsTheFailureToast() throws Exception {
        serve("<html><body>not a status page</body></html>");
        start(new Intent(app, Audio57486.class));
        assertTrue(contextItem(2, 6));
        await(() -> dialogText(R.id.title_text) != null);
        assertEquals("Loopback radio", dialogText(R.id.title_text).getText().toString());
        // The stream whose page is no status page is not queried again.
        assertEquals(LIVE, activity.lastBadHtml);

        controller.recreate();
        activity = controller.get();
        // The platform restores a progress dialog that was up at the save; Robolectric keeps no
        // managed dialogs across a recreate, so the test shows it as the restore would.
        activity.showDialog(3);
        deliver();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(new Intent(app, Audio57486.class));

        // Ringtone: the write-settings screen first, then the storage permission.
        assertTrue(contextItem(0, 1));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        deliver();
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Bundled bell", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio57486/playlist_447748_391844_57486", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        // Notification sound and alarm with both permissions held go straight to the service.
        assertTrue(contextItem(1, 2));
        assertTrue(contextItem(0, 3));
        assertEquals(2, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(4, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Refusals: a live stream, no external storage, no telephony.
        assertTrue(contextItem(2, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(0, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContextMenuBuilder menu = contextMenu(0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, 1));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(contextItem(0, 1));
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        start(new Intent(app, Audio57486.class));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        start(new Intent(app, Audio57486.class));
        playRow(1);
        assertTrue(contextItem(0, 6));
        await(() -> dialogText(R.id.title_text) != null);

        controller.recreate();
        activity = controller.get();
        deliver();
        assertEquals("Afternoon tune", text(R.id.track_title));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Afternoon tune", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // The platform shows the info dialog again after a recreate; Robolectric keeps no managed
        // dialogs across one, so the test shows it as the restore would, from the saved content.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertEquals("Bundled bell", dialogText(R.id.title_text).getText().toString());
        assertEquals("A short bell that ships with the app.", dialogText(R.id.description_text).getText().toString());
    }
}
