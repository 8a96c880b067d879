/*
 * Runs each scenario against both expandable audio screens, loading the screen class and its
 * playlist manager class by reflection from the screen's simple name. setUp reads the screen's
 * four parallel track arrays and picks out the asset, remote, stream and podcast rows by their
 * type. It then serves the podcast feed and the stream status page from a loopback server at the
 * feed URL's port. The tests drive the screen through inherited helpers and check the list, the
 * bound service, dialogs, toasts and the intents gathered in otherServices. The episodes list and
 * statusPage are read by the server's pages on each request, so a test that changes them before a
 * fetch changes what the screen receives.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The two expandable audio screens, Audio57488 and Audio414862, as the launcher opens them: each
 * runs on its own code, arrays and playlist manager, bound to a real AudioService. Intents the
 * screen starts are handed to the AudioService or run by the screen's playlist manager; a server
 * on this machine, at the port the screen's URLs name, serves the podcast feed and the stream's
 * status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableAudioScreenTest extends AudioScreenTestBase<MivorioActivity> {
    /**
     * Ends in a dot, so appending a simple name gives a fully qualified class name, for example
     * PACKAGE + "Audio57488".
     */
    private static final String PACKAGE = "com.mivorio.dev391844.app447748.";

    /**
     * The "{0}" pattern labels each run with the screen name it was given.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array is the argument list for one constructor call, so every test runs once per
        // screen.
        return Arrays.asList(new Object[]{"Audio57488"}, new Object[]{"Audio414862"});
    }

    private final String name;
    /**
     * Resolved as the screen name plus "_PlaylistManager"; runsAsManager compares started intents
     * against it.
     */
    private final Class<? extends IntentService> managerClass;

    /**
     * Parallel arrays: row i of each describes the same track, and types[i] decides how files[i]
     * and titles[i] are used.
     */
    private String[] files, titles, descriptions, types;
    /**
     * Filled by the type switch in setUp; if a type appears more than once, the last row of that
     * type wins.
     */
    private String feedUrl, remoteUrl, liveUrl, assetTitle, remoteTitle, liveTitle;
    /**
     * Scheme, host and port without a trailing path; episode URLs are built as origin +
     * "/episodes/" + index + ".mp3".
     */
    private String origin;
    /**
     * Copied into an ArrayList because Arrays.asList is fixed-size and a test adds an episode;
     * feed() reads it anew on each request.
     */
    private final List<String> episodes = new ArrayList<String>(Arrays.asList("Episode one", "Episode two"));
    /**
     * volatile so a write from the test thread is seen by whichever thread serves the page; the
     * &amp; in the last field is expected to reach the dialog as "Evening & Night".
     */
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Evening &amp; Night</body></html>";
    private LoopbackPages server;

    /**
     * Runs once per parameter row; Class.forName throws if either class is missing, and asSubclass
     * throws if the class has the wrong supertype, so the run fails before any test.
     */
    public ExpandableAudioScreenTest(String name) throws Exception {
        super(Class.forName(PACKAGE + name).asSubclass(MivorioActivity.class));
        this.name = name;
        this.managerClass = Class.forName(PACKAGE + name + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void setUp() throws Exception {
        // array() finds resources by name, so each screen needs arrays such as
        // Audio57488_track_files.
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        types = array("types");
        // Loops over files.length and indexes types and titles with the same i, so all four arrays
        // must be at least as long as files.
        for (int i = 0; i < files.length; i++) {
            switch (types[i]) {
                case "asset": assetTitle = titles[i]; break;
                case "remote": remoteUrl = files[i]; remoteTitle = titles[i]; break;
                case "stream": liveUrl = files[i]; liveTitle = titles[i]; break;
                case "podcast": feedUrl = files[i]; break;
                // An unknown type fails setUp, with that type as the message.
                default: throw new AssertionError(types[i]);
            }
        }
        // feedUrl is set only by a podcast row, so each screen's arrays need one for setUp to get
        // past here.
        URI feed = URI.create(feedUrl);
        // The feed must name the loopback address literally, since the pages are served only on
        // this machine.
        assertEquals("127.0.0.1", feed.getHost());
        origin = "http://127.0.0.1:" + feed.getPort();
        // The remote file's total later reads "3:20", which is 200000 ms, that is 200 s; the live
        // stream gets 0.
        addMediaInfo(remoteUrl, 200000);
        addMediaInfo(liveUrl, 0);
        // The feed page calls feed() and the "/7.html" page returns the current statusPage, so
        // both reflect state the tests change later.
        server = serve(feed.getPort()).page(feed.getPath(), this::feed).page("/7.html", () -> statusPage);
    }

    /** The screen's playlist manager runs the intents the screen starts for it. */
    @Override
    protected boolean runsAsManager(String serviceClass) {
        // Matches the full class name, so intents for other services fall through to the base
        // class's handling.
        return serviceClass.equals(managerClass.getName());
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getStringArray then throws, failing setUp.
     */
    private String[] array(String kind) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    /**
     * Builds an RSS 2.0 channel with one item per episode; the enclosure URL uses the list index,
     * so "Episode two" gets origin + "/episodes/1.mp3".
     */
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
        // Keeps the array order and replaces the podcast row in place, so rows asset, podcast,
        // remote give [asset title, Episode one, Episode two, remote title].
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

    /** A field both screens declare under the same name. */
    private Object field(String field) throws Exception {
        // getDeclaredField looks only at screenClass itself, not its superclasses, and the value
        // is read from the current activity instance.
        return screenClass.getDeclaredField(field).get(activity);
    }

    private List<String> listedTitles() {
        // Reads titles from the adapter's items, so rows that are not laid out on screen still
        // count.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            listed.add(adapter.getItem(i).title);
        }
        return listed;
    }

    private int position(String title) {
        // Fails with the title as the message when the list does not hold it.
        int position = listedTitles().indexOf(title);
        assertTrue(title, position >= 0);
        return position;
    }

    private void playRow(String title) {
        playRow(position(title));
    }

    /** Long-presses the row of the title and picks the context menu entry of the given group. */
    private boolean contextItem(String title, int group) {
        return contextItem(position(title), group);
    }

    private boolean dialogShows(String title) {
        // Accepts a dialog title that starts with the track title and may carry more text after
        // it.
        return dialogTitle() != null && dialogTitle().startsWith(title);
    }

    @Test
    public void launcherOpensTheScreenWhichExpandsThePodcastFeedIntoTheList() {
        // No saved playlist yet: the manager's load finds none, so the screen asks it to expand the
        // arrays, which fetches the feed; the expanded list is saved for the next start.
        startFromLauncher();
        assertEquals(expectedTitles(), listedTitles());
        // Nothing plays yet, so the title view shows the no-track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        // The saved file is named after the screen, for example "Audio57488_playlist.json".
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
        // Expanding the list started no intents for services other than the manager and
        // AudioService.
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void refreshExpandsAgainAndANewStartLoadsTheSavedPlaylist() {
        start();
        // Added after the first fetch, so only the refresh can bring the third episode into the
        // list.
        episodes.add("Episode three");
        menu(R.id.refresh);
        assertEquals(expectedTitles(), listedTitles());

        // A fresh saved playlist is loaded as it is, without the feed.
        server.stop();
        close();
        // The server is stopped, so the three episodes can come only from the playlist saved after
        // the refresh.
        start();
        assertEquals(expectedTitles(), listedTitles());
    }

    @Test
    public void tappingARowPlaysItAndPauseShowsPlayAndBlinksTheTime() {
        start();
        playRow(remoteTitle);
        assertTrue(service.isPlaying());
        // The service's playlist index equals the list position, so the list and the playlist
        // share one order.
        assertEquals(position(remoteTitle), service.getPlaylist().getCurrentIndex());
        assertEquals(remoteTitle, text(R.id.track_title));
        // 200000 ms is 200 s, which is 3 min 20 s.
        assertEquals("3:20", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // One blink period hides the current time and the next shows it again.
        idle(Blinker.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(Blinker.PERIOD_MILLIS);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        // After play, three periods pass and the time stays visible, so the blinking ended with
        // the pause.
        idle(3 * Blinker.PERIOD_MILLIS);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopPrevNextAndSeekingDriveTheService() {
        start();
        playRow(remoteTitle);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Progress is in milliseconds with fromUser set: 61000 ms is 61 s, shown as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals(61, service.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        // Both playlists have the live stream next to the remote file: step onto it and back.
        int remote = position(remoteTitle);
        boolean liveIsNext = position(liveTitle) == remote + 1;
        // The direction is picked from the list order, so the same steps work for both screens'
        // orders.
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
        // After stop the title is empty, unlike the no-track text shown before anything played.
        assertEquals("", text(R.id.track_title));

        playRow(remoteTitle);
        // Stop from the options menu works like the button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheirModes() {
        start();
        assertShuffleAndRepeatModesChangeAndAreKept();
    }

    @Test
    public void shareFromTheMenuAndARowAndGotoCurrentTrack() {
        start();
        menu(R.id.share);
        // With no current track the share text carries no title or URL.
        assertEquals("Listening to Mivorio", sharedText());

        playRow(remoteTitle);
        menu(R.id.share);
        assertEquals("Listening to " + remoteTitle + " " + remoteUrl, sharedText());

        // Group 4 is share: the asset gets no URL, the stream and remote entries add their URL,
        // and an episode adds the feed title in parentheses.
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
        start();
        // The info title joins its lines with the platform line separator.
        String separator = System.getProperty("line.separator");

        // Group 6 opens track info; for the stream it reads the status page served from /7.html.
        assertTrue(contextItem(liveTitle, 6));
        await(() -> dialogShows(liveTitle));
        // Stream title, a blank line, then the last status field with &amp; turned into &.
        assertEquals(liveTitle + separator + separator + "Evening & Night", dialogText(R.id.title_text).getText().toString());
        // 12 and 9 are the first and fifth comma-separated fields of statusPage.
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        // A stream shows no artist row.
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        closeInfo();

        assertTrue(contextItem(assetTitle, 6));
        await(() -> dialogShows(assetTitle));
        // The description is found by the title's index in the resource arrays, not by its list
        // position.
        assertEquals(descriptions[Arrays.asList(titles).indexOf(assetTitle)],
                dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // Metadata is added before the dialog opens, and the wait also requires a visible artist
        // row, so it does not stop at a dialog without the artist.
        ShadowMediaMetadataRetriever.addMetadata(remoteUrl, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        assertTrue(contextItem(remoteTitle, 6));
        await(() -> dialogShows(remoteTitle) && dialogText(R.id.artist_text).getVisibility() == View.VISIBLE);
        assertEquals("Loopback Band", dialogText(R.id.artist_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void progressDialogRestoredAfterTheFetchEndedShowsTheFailureToast() throws Exception {
        // A page with no comma-separated fields gives the stream dialog nothing to parse.
        statusPage = "<html><body>not a status page</body></html>";
        start();
        assertTrue(contextItem(liveTitle, 6));
        await(() -> dialogShows(liveTitle));
        // Without status fields the title is the stream title alone.
        assertEquals(liveTitle, dialogText(R.id.title_text).getText().toString());
        // The stream whose page is no status page is not queried again.
        assertEquals(liveUrl, field("lastBadStreamUrl"));

        recreate();
        // The platform restores a progress dialog that was up at the save; Robolectric keeps no
        // managed dialogs across a recreate, so the test shows it as the restore would.
        activity.showDialog(3);
        // Delivers pending work so the restored progress dialog learns the fetch is over.
        deliver();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog is dismissed once the failure toast shows.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        // Write settings start refused, so the ringtone path must pass through the settings screen
        // first.
        allowWriteSettings(false);
        start();

        // Ringtone: the write-settings screen first, then the storage permission.
        assertTrue(contextItem(assetTitle, 1));
        allowWriteSettingsOnItsScreen();
        // The storage permission is requested with request code 1 for a ringtone.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        answerStoragePermission();
        // otherServices keeps started intents in order, so remove(0) takes the oldest.
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(assetTitle, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // substring(5) drops "Audio", so "Audio57488" gives
        // "Audio57488/playlist_447748_391844_57488".
        assertEquals(name + "/playlist_447748_391844_" + name.substring(5), set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        // Notification sound and alarm with both permissions held go straight to the service.
        assertTrue(contextItem(remoteTitle, 2));
        // Group 2 is notification sound and group 3 alarm; both intents queue in that order before
        // either is checked.
        assertTrue(contextItem("Episode two", 3));
        assertEquals(2, otherServices.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        Intent alarm = otherServices.remove(0);
        assertEquals(4, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        // "Episode two" is index 1 in the feed, so its item carries the "/episodes/1.mp3"
        // enclosure.
        assertEquals(origin + "/episodes/1.mp3", ((AudioItem) alarm.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);

        // Refusals: a live stream, no external storage, no telephony.
        assertTrue(contextItem(liveTitle, 3));
        // A live stream is refused, and the toast names the alarm sound it was meant for.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(assetTitle, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Storage is mounted again, so the next refusal comes only from the missing telephony.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone radio goes away while the storage permission is asked for a ringtone.
        shadowOf(app).denyPermissions(STORAGE);
        assertTrue(contextItem(assetTitle, 1));
        // Telephony goes away while the storage request is still open.
        noTelephony();
        shadowOf(app).grantPermissions(STORAGE);
        answerStoragePermission();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Once telephony is gone, picking the ringtone entry returns false.
        assertFalse(contextItem(assetTitle, 1));
        // None of the refused attempts started a service.
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        start();
        playRow(remoteTitle);
        // The info dialog shows the asset while a different track, the remote file, plays.
        assertTrue(contextItem(assetTitle, 6));
        await(() -> dialogShows(assetTitle));

        recreate();
        // The playing track's title and the list survive the recreate.
        assertEquals(remoteTitle, text(R.id.track_title));
        assertEquals(expectedTitles(), listedTitles());
        // The platform shows the info dialog again after a recreate; Robolectric keeps no managed
        // dialogs across one, so the test shows it as the restore would, from the saved content.
        assertEquals(Boolean.TRUE, field("showingTrackInfo"));
        // Dialog id 2 is track info, while id 3 is the progress dialog in the earlier test.
        activity.showDialog(2);
        assertEquals(assetTitle, dialogText(R.id.title_text).getText().toString());
        assertEquals(descriptions[Arrays.asList(titles).indexOf(assetTitle)],
                dialogText(R.id.description_text).getText().toString());
    }
}
