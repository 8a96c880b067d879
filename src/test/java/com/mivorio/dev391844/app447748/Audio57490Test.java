package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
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
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Audio57490 opened as the launcher opens it and bound to a real AudioService: the intents the
 * screen starts for the service are handed to it, its broadcasts drive the screen. The network
 * tracks point at port 8490 of this machine, where the track-info tests serve the status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio57490Test {
    private static final String REMOTE = "http://127.0.0.1:8490/audio/evening-talk.mp3";
    private static final String LIVE = "http://127.0.0.1:8490/live";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String RINGTONE = "com.mivorio.dev391844.app447748.SetRingtoneService.";

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio57490> controller;
    private Audio57490 activity;
    /** Intents the screen started for services other than AudioService. */
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** The status page is sent once a permit is free: a test can hold a fetch back. */
    private final Semaphore gate = new Semaphore(100);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(125000, 100));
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

    private void start() {
        start(new Intent(app, Audio57490.class));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Audio57490.class, intent).setup();
        activity = controller.get();
        deliver();
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
        deliver();
    }

    /**
     * Android brings back a dialog that showed when the screen was recreated: onCreateDialog, then
     * onPrepareDialog, then show. Robolectric keeps dialogs apart from the activity and restores
     * none, so the test shows it that way.
     */
    private void restoreDialog(int id) {
        activity.showDialog(id);
        idle(0);
    }

    /** Hands the intents the screen started to the AudioService, then lets the looper run. */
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

    /** Runs the looper until the condition holds: the track-info tasks run on other threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
                assertTrue(condition.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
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

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    private void playRow(int position) {
        row(position).performClick();
        deliver();
        idle(100);
        deliver();
    }

    /** The context menu of a row, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the given group in a context menu; false when the menu has none. */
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

    private boolean contextItem(int position, int group) {
        return pick(contextMenu(position), group);
    }

    /** Answers the screen's permission request as Android does, granting it or not. */
    private void permissionResult(int requestCode, boolean granted) {
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, android.app.Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result), ClassParameter.from(String.class, "test"));
        deliver();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A view of the info dialog (id 2) while it shows. */
    private TextView dialogText(int id) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, so the dialog is removed, for the next showing to render.
     */
    private void closeInfo() {
        activity.removeDialog(2);
    }

    private String dialogTitle() {
        TextView title = dialogText(R.id.title_text);
        return title == null ? null : title.getText().toString();
    }

    /** Serves the live stream's status page, counting the requests. */
    private void serve(final String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8490), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            gate.acquireUninterruptibly();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherOpensTheScreenWhichListsItsPlaylist() {
        Intent intent = LauncherTest.tap(Audio57490.class.getName());
        assertEquals(Audio57490.class.getName(), intent.getComponent().getClassName());

        start(intent);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bells", rowTitle(0));
        assertEquals("Evening Talk", rowTitle(1));
        assertEquals("Radio 57490 Live", rowTitle(2));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // Not expandable: built from the arrays, without a refresh entry or a playlist manager.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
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
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        deliver();
        assertEquals(75, service.getCurrentPosition() / 1000);
        assertEquals("1:15", text(R.id.time_current));

        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Radio 57490 Live", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));

        playRow(2);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheirModes() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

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
        assertEquals("Listening to Mivorio", sharedText());

        playRow(1);
        menu(R.id.share);
        assertEquals("Listening to Evening Talk " + REMOTE, sharedText());

        assertTrue(contextItem(0, 4));
        assertEquals("Listening to Bells", sharedText());
        assertTrue(contextItem(2, 4));
        assertEquals("Listening to Radio 57490 Live " + LIVE, sharedText());
    }

    @Test
    public void trackInfoForALiveStreamAnAssetAndARemoteFile() throws Exception {
        serve("<html><body>7,1,20,50,5,96,Night &amp; Day</body></html>");
        start();
        String separator = System.getProperty("line.separator");

        assertTrue(contextItem(2, 6));
        await(() -> dialogTitle() != null);
        assertEquals("Radio 57490 Live" + separator + separator + "Night & Day", dialogTitle());
        String shoutcast = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 96)));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeInfo();

        assertTrue(contextItem(0, 6));
        await(() -> "Bells".equals(dialogTitle()));
        assertEquals("A short chime that ships with the app.", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Talkers");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        assertTrue(contextItem(1, 6));
        await(() -> "Evening Talk".equals(dialogTitle()));
        assertEquals("Loopback Talkers", dialogText(R.id.artist_text).getText().toString());
        assertEquals("2019", dialogText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
        assertNull(activity.gettingTrackItem);
    }

    @Test
    public void aFetchEndedBeforeARestoreShowsTheFailureToastAndABadStatusPageIsNotFetchedAgain() throws Exception {
        serve("<html><body>no status here</body></html>");
        start();
        // The fetch ends while the progress dialog is up, and the screen is recreated before the
        // posted dialog change runs: the restored progress dialog has nothing to fetch.
        gate.drainPermits();
        assertTrue(contextItem(2, 6));
        gate.release(100);
        for (int i = 0; i < 500 && activity.gettingTrackItem != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(activity.gettingTrackItem);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        recreate();
        restoreDialog(3);
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());

        // The stream is remembered as bad, across the recreate: its info shows without another
        // request, with no status section.
        assertEquals(LIVE, activity.lastBadHtml);
        assertTrue(contextItem(2, 6));
        await(() -> "Radio 57490 Live".equals(dialogTitle()));
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();

        // Ringtone: the write-settings screen first, then the storage permission.
        assertTrue(contextItem(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        permissionResult(1, true);
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Bells", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio57490/playlist_447748_391844_57490", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        // Notification sound: the storage rationale first, then the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(contextItem(1, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        permissionResult(2, true);
        assertEquals(2, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Alarm, with the permission held, goes straight to the service.
        shadowOf(app).grantPermissions(STORAGE);
        assertTrue(contextItem(0, 3));
        assertEquals(4, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Refusals: a live stream, no external storage, no telephony.
        assertTrue(contextItem(2, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(0, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContextMenuBuilder menu = contextMenu(0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, 1));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        assertFalse(contextItem(0, 1));
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        start();
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        start();
        playRow(1);
        assertTrue(contextItem(0, 6));
        await(() -> "Bells".equals(dialogTitle()));

        recreate();
        assertTrue(activity.showingTrackInfo);
        restoreDialog(2);
        assertEquals("Bells", dialogTitle());
        assertEquals("A short chime that ships with the app.", dialogText(R.id.description_text).getText().toString());
        assertEquals("Evening Talk", text(R.id.track_title));
        assertEquals("Radio 57490 Live", rowTitle(2));
        assertTrue(shown(R.id.pause));
    }
}
