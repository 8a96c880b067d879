package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the audio screen tests share: the screen runs bound to a real AudioService, the intents it
 * starts for that service are handed to it (those for a playlist manager run there, where the test
 * says so), and its broadcasts drive the screen. After each test the loopback server stops and the
 * screen and the service are destroyed: a screen left alive keeps drawing on the main looper, which
 * the next test class shares.
 */
public abstract class AudioScreenTestBase<A extends Activity> {
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** The prefix of SetRingtoneService's extras. */
    static final String RINGTONE = "com.mivorio.dev391844.app447748.SetRingtoneService.";
    /** The preferences in which the screens keep the shuffle and repeat modes. */
    private static final String MODES = "com.mivorio.dev391844.app447748.AudioActivity";

    protected final Class<? extends A> screenClass;
    protected Application app;
    protected ServiceController<AudioService> serviceController;
    protected AudioService service;
    protected ActivityController<? extends A> controller;
    protected A activity;
    /** Intents the screen started for a playlist manager, which ran them. */
    protected final List<Intent> managerIntents = new ArrayList<Intent>();
    /** Intents the screen started for other services, which did not run. */
    protected final List<Intent> otherServices = new ArrayList<Intent>();
    private LoopbackPages pages;

    protected AudioScreenTestBase(Class<? extends A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServerScreenAndService() {
        if (pages != null) {
            pages.stop();
        }
        close();
        serviceController.destroy();
    }

    /** Whether deliver() runs an intent for the named service as a playlist manager would; none by default. */
    protected boolean runsAsManager(String serviceClass) {
        return false;
    }

    /** Registers a track the MediaPlayer can play, of the given length (0 for a live stream). */
    static void addMediaInfo(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
    }

    /** Starts the server on the port the screen's URLs name; it stops after the test. */
    LoopbackPages serve(int port) throws IOException {
        pages = new LoopbackPages(port);
        return pages;
    }

    /** Opens the screen as the launcher does: taps its entry and starts the intent it sends. */
    void startFromLauncher() {
        Intent intent = LauncherTest.tap(screenClass.getName());
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        start(intent);
    }

    void start() {
        start(new Intent(app, screenClass));
    }

    void start(Intent intent) {
        close();
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        activity = controller.get();
        deliver();
    }

    void recreate() {
        controller.recreate();
        activity = controller.get();
        deliver();
    }

    /** Leaves the screen, which unregisters its receivers from the process-wide broadcast manager. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Hands the service intents the screen started to the AudioService, runs those for a playlist
     * manager as that service would, keeps the others, then lets the looper run.
     */
    void deliver() {
        for (int round = 0; round < 8; round++) {
            idle(0);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String target = intent.getComponent().getClassName();
                if (target.equals(AudioService.class.getName())) {
                    serviceController.withIntent(intent).startCommand(0, 1);
                } else if (runsAsManager(target)) {
                    managerIntents.add(intent);
                    runIntentService(target, intent);
                } else {
                    otherServices.add(intent);
                }
            }
        }
        idle(0);
    }

    private static void runIntentService(String target, Intent intent) {
        try {
            Robolectric.buildIntentService(Class.forName(target).asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the looper until the condition holds; track info tasks run on background threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** A row of the list, laid out at a phone's size. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    void playRow(int position) {
        row(position).performClick();
        deliver();
        idle(100);
        deliver();
    }

    /** The context menu of a row, as a long press builds it. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the given group in a context menu; false when the menu has none. */
    boolean pick(ContextMenuBuilder menu, int group) {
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

    /** Long-presses a row and picks the context menu entry of the given group. */
    boolean contextItem(int position, int group) {
        return pick(contextMenu(position), group);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the share intent the screen started last. */
    String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    SharedPreferences modes() {
        return app.getSharedPreferences(MODES, Context.MODE_PRIVATE);
    }

    /**
     * The shuffle and repeat buttons toast and save each mode; the menu sets them too, and a
     * recreated screen shows them checked. The screen must be started.
     */
    void assertShuffleAndRepeatModesChangeAndAreKept() {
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

    /** A view of the info dialog (id 2) while it shows. */
    TextView dialogText(int id) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
    }

    /** The info dialog's title while it shows, else null. */
    String dialogTitle() {
        TextView title = dialogText(R.id.title_text);
        return title == null ? null : title.getText().toString();
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, so the dialog is removed rather than dismissed, for the next showing to render.
     */
    void closeInfo() {
        activity.removeDialog(2);
    }

    /** Presses the positive button of the dialog shown last. */
    void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Sets whether the app may write the system settings (an app op). */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Accepts the screen's write-settings prompt, allows writing there and comes back to the screen. */
    void allowWriteSettingsOnItsScreen() {
        pressPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /**
     * Grants the storage permission the screen asked for, answering its request as the framework
     * does. Whether the app holds the permission afterwards is the test's to set.
     */
    void answerStoragePermission() {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        deliver();
    }

    /** The phone radio goes away (as on a tablet with wifi only). */
    void noTelephony() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }
}
