package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The two expandable audio screens, Audio57488 and Audio414862, as the launcher opens them: each
 * runs on its own code, arrays and playlist manager, bound to a real AudioService. Intents the
 * screen starts are handed to the AudioService or run by the screen's playlist manager; a server
 * on this machine, at the port the screen's URLs name, serves the podcast feed and the stream's
 * status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableAudioScreenTest {
    private static final String RINGTONE = "com.mivorio.dev391844.app447748.SetRingtoneService.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{"Audio57488"}, new Object[]{"Audio414862"});
    }

    private final String name;
    private final Class<? extends MivorioActivity> screenClass;
    private final Class<? extends IntentService> managerClass;

    private Application app;
    private String[] files, titles, descriptions, types;
    private String feedUrl, remoteUrl, liveUrl, assetTitle, remoteTitle, liveTitle;
    private String origin;
    private final List<String> episodes = new ArrayList<String>(Arrays.asList("Episode one", "Episode two"));
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Evening &amp; Night</body></html>";
    private HttpServer server;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;
    /** Intents the screen started for services other than AudioService and its playlist manager. */
    private final List<Intent> otherServices = new ArrayList<Intent>();

    public ExpandableAudioScreenTest(String name) throws Exception {
        this.name = name;
        String pkg = "com.mivorio.dev391844.app447748.";
        this.screenClass = Class.forName(pkg + name).asSubclass(MivorioActivity.class);
        this.managerClass = Class.forName(pkg + name + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        types = array("types");
        for (int i = 0; i < files.length; i++) {
            switch (types[i]) {
                case "asset": assetTitle = titles[i]; break;
                case "remote": remoteUrl = files[i]; remoteTitle = titles[i]; break;
                case "stream": liveUrl = files[i]; liveTitle = titles[i]; break;
                case "podcast": feedUrl = files[i]; break;
                default: throw new AssertionError(types[i]);
            }
        }
        URI feed = URI.create(feedUrl);
        assertEquals("127.0.0.1", feed.getHost());
        origin = "http://127.0.0.1:" + feed.getPort();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remoteUrl), new ShadowMediaPlayer.MediaInfo(200000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(liveUrl), new ShadowMediaPlayer.MediaInfo(0, 100));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", feed.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals(feed.getPath()) ? feed() : path.equals("/7.html") ? statusPage : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();

        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    private String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Loopback feed</title><description>Shows from this machine</description>");
        for (int i = 0; i < episodes.size(); i++) {
            rss.append("<item><title>").append(episodes.get(i)).append("</title><enclosure url=\"").append(origin)
                    .append("/episodes/").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** The titles the list should show: each feed row turns into the feed's episodes. */
    private List<String> expectedTitles() {
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("podcast")) {
                expected.addAll(episodes);
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        activity = controller.get();
        deliver();
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
        deliver();
    }

    /**
     * Hands the service intents the screen started to the AudioService, runs those for the screen's
     * playlist manager as that service would, then lets the looper run.
     */
    private void deliver() {
        for (int round = 0; round < 8; round++) {
            idle(0);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String target = intent.getComponent().getClassName();
                if (target.equals(AudioService.class.getName())) {
                    serviceController.withIntent(intent).startCommand(0, 1);
                } else if (target.equals(managerClass.getName())) {
                    Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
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
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A field both screens declare under the same name. */
    private Object field(String field) throws Exception {
        return screenClass.getDeclaredField(field).get(activity);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> listedTitles() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            listed.add(adapter.getItem(i).title);
        }
        return listed;
    }

    private int position(String title) {
        int position = listedTitles().indexOf(title);
        assertTrue(title, position >= 0);
        return position;
    }

    private View row(String title) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list.findViewHolderForAdapterPosition(position(title)).itemView;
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

    private void playRow(String title) {
        row(title).performClick();
        deliver();
        idle(100);
        deliver();
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private boolean contextItem(String title, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(title).createContextMenu(menu);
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

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
    }

    private TextView dialogText(int id) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
    }

    private boolean dialogTitle(String title) {
        return dialogText(R.id.title_text) != null && dialogText(R.id.title_text).getText().toString().startsWith(title);
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, so the dialog is removed rather than dismissed, for the next showing to render.
     */
    private void closeInfo() {
        activity.removeDialog(2);
    }

    @Test
    public void launcherOpensTheScreenWhichExpandsThePodcastFeedIntoTheList() {
        Intent intent = LauncherTest.tap(screenClass.getName());
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());

        // No saved playlist yet: the manager's load finds none, so the screen asks it to expand the
        // arrays, which fetches the feed; the expanded list is saved for the next start.
        start(intent);
        assertEquals(expectedTitles(), listedTitles());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void refreshExpandsAgainAndANewStartLoadsTheSavedPlaylist() {
        start(new Intent(app, screenClass));
        episodes.add("Episode three");
        menu(R.id.refresh);
        assertEquals(expectedTitles(), listedTitles());

        // A fresh saved playlist is loaded as it is, without the feed.
        server.stop(0);
        controller.pause().stop().destroy();
        start(new Intent(app, screenClass));
        assertEquals(expectedTitles(), listedTitles());
    }

    @Test
    public void tappingARowPlaysItAndPauseShowsPlayAndBlinksTheTime() {
        start(new Intent(app, screenClass));
        playRow(remoteTitle);
        assertTrue(service.isPlaying());
        assertEquals(position(remoteTitle), service.getPlaylist().getCurrentIndex());
        assertEquals(remoteTitle, text(R.id.track_title));
        assertEquals("3:20", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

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
        start(new Intent(app, screenClass));
        playRow(remoteTitle);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals(61, service.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        // Both playlists have the live stream next to the remote file: step onto it and back.
        int remote = position(remoteTitle);
        boolean liveIsNext = position(liveTitle) == remote + 1;
        click(liveIsNext ? R.id.next : R.id.prev);
        assertEquals(position(liveTitle), service.getPlaylist().getCurrentIndex());
        assertEquals(liveTitle, text(R.id.track_title));
        click(liveIsNext ? R.id.prev : R.id.next);
        assertEquals(remote, service.getPlaylist().getCurrentIndex());
        assertEquals(remoteTitle, text(R.id.track_title));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("", text(R.id.track_title));

        playRow(remoteTitle);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheirModes() {
        start(new Intent(app, screenClass));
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

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);

        recreate();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndARowAndGotoCurrentTrack() {
        start(new Intent(app, screenClass));
        menu(R.id.share);
        assertEquals("Listening to Mivorio", sharedText());

        playRow(remoteTitle);
        menu(R.id.share);
        assertEquals("Listening to " + remoteTitle + " " + remoteUrl, sharedText());

        assertTrue(contextItem(assetTitle, 4));
        assertEquals("Listening to " + assetTitle, sharedText());
        assertTrue(contextItem(liveTitle, 4));
        assertEquals("Listening to " + liveTitle + " " + liveUrl, sharedText());
        assertTrue(contextItem("Episode one", 4));
        assertEquals("Listening to Episode one (Loopback feed) " + origin + "/episodes/0.mp3", sharedText());

        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForALiveStreamAnAssetAndARemoteFile() throws Exception {
        start(new Intent(app, screenClass));
        String separator = System.getProperty("line.separator");

        assertTrue(contextItem(liveTitle, 6));
        await(() -> dialogTitle(liveTitle));
        assertEquals(liveTitle + separator + separator + "Evening & Night", dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeInfo();

        assertTrue(contextItem(assetTitle, 6));
        await(() -> dialogTitle(assetTitle));
        assertEquals(descriptions[Arrays.asList(titles).indexOf(assetTitle)],
                dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        ShadowMediaMetadataRetriever.addMetadata(remoteUrl, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        assertTrue(contextItem(remoteTitle, 6));
        await(() -> dialogTitle(remoteTitle) && dialogText(R.id.artist_text).getVisibility() == View.VISIBLE);
        assertEquals("Loopback Band", dialogText(R.id.artist_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void progressDialogRestoredAfterTheFetchEndedShowsTheFailureToast() throws Exception {
        statusPage = "<html><body>not a status page</body></html>";
        start(new Intent(app, screenClass));
        assertTrue(contextItem(liveTitle, 6));
        await(() -> dialogTitle(liveTitle));
        assertEquals(liveTitle, dialogText(R.id.title_text).getText().toString());
        // The stream whose page is no status page is not queried again.
        assertEquals(liveUrl, field("lastBadHtml"));

        recreate();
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
        start(new Intent(app, screenClass));

        // Ringtone: the write-settings screen first, then the storage permission.
        assertTrue(contextItem(assetTitle, 1));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStoragePermission();
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(assetTitle, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(name + "/playlist_447748_391844_" + name.substring(5), set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        // Notification sound and alarm with both permissions held go straight to the service.
        assertTrue(contextItem(remoteTitle, 2));
        assertTrue(contextItem("Episode two", 3));
        assertEquals(2, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        Intent alarm = otherServices.remove(0);
        assertEquals(4, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(origin + "/episodes/1.mp3", ((AudioItem) alarm.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);

        // Refusals: a live stream, no external storage, no telephony.
        assertTrue(contextItem(liveTitle, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(assetTitle, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone radio goes away while the storage permission is asked for a ringtone.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(contextItem(assetTitle, 1));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStoragePermission();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(contextItem(assetTitle, 1));
        assertTrue(otherServices.isEmpty());
    }

    /** Grants the storage permission the screen asked for, answering its request as the framework does. */
    private void answerStoragePermission() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(app).grantPermissions(permission);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        deliver();
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        start(new Intent(app, screenClass));
        playRow(remoteTitle);
        assertTrue(contextItem(assetTitle, 6));
        await(() -> dialogTitle(assetTitle));

        recreate();
        assertEquals(remoteTitle, text(R.id.track_title));
        assertEquals(expectedTitles(), listedTitles());
        // The platform shows the info dialog again after a recreate; Robolectric keeps no managed
        // dialogs across one, so the test shows it as the restore would, from the saved content.
        assertEquals(Boolean.TRUE, field("showingTrackInfo"));
        activity.showDialog(2);
        assertEquals(assetTitle, dialogText(R.id.title_text).getText().toString());
        assertEquals(descriptions[Arrays.asList(titles).indexOf(assetTitle)],
                dialogText(R.id.description_text).getText().toString());
    }
}
