/*
 * Exercises FileDownloader by starting it with intents built like AudioCacheService's and
 * recording the local broadcasts it sends back. setUp registers one receiver for the five
 * broadcast actions, which appends every intent in arrival order. actions() strips the shared
 * action prefix so tests compare short names such as "PROGRESS". waitFor idles the main looper,
 * checks the condition and sleeps 5 ms until the condition holds or 20 s pass, because the
 * download runs off the main thread. The LoopbackAudioServer supplies a file, a missing path, an
 * HTML page and a slow file whose remainder waits until release().
 */
package com.mivorio.dev391844.app447748;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileDownloader through its intents, as AudioCacheService starts it, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared by the cache-filename extra and the broadcast actions that actions() strips.
     */
    private static final String P = "com.mivorio.dev391844.app447748.";

    private Application app;
    private LoopbackAudioServer server;
    private File dir;
    /**
     * Filled by the receiver in arrival order; tests read it by position, so order matters.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackAudioServer();
        // The target directory; tests check that only the expected file, or nothing, is left in
        // it.
        dir = new File(app.getCacheDir(), "audio");
        dir.mkdirs();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED))
            filter.addAction(action);
        // IntentFilter.match rejects an intent with a category the filter lacks, so the default
        // category is listed as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so the next test starts its own.
        server.stop();
    }

    /** The request AudioCacheService.download builds. */
    private Intent request(String path, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        // A cancel later sends its own timestamp, taken from the clock at that moment.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        // Downloads whose content type is text/html are refused, which the error test relies on.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates the service and sends the first command with start id 1; later commands use 2
        // and 3 so stopSelf ids can be checked.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Cuts the shared prefix, so P + "FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        return actions;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 20000 ms limit keeps a broadcast that never comes from hanging the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Local broadcasts are handed out on the main looper, so it is idled before each
            // check.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            // On timeout the message lists the broadcasts seen so far.
            assertTrue("timed out; broadcasts so far: " + actions(), System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    @Test
    public void downloadsWithProgressAndReportsDownloaded() throws Exception {
        File to = new File(dir, "song.mp3");
        start(request("/song.mp3", to));
        waitFor(() -> actions().contains("DOWNLOADED"));

        // 5 MiB in steps of at least 2 MiB, the last one at the end.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        long previous = 0;
        // subList(1, 4) takes indices 1 to 3, the three PROGRESS broadcasts between DOWNLOADING
        // and DOWNLOADED.
        for (Intent progress : broadcasts.subList(1, 4)) {
            long bytes = progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
            // Each step is at least 2 MiB past the last one, or is the full length.
            assertTrue(bytes >= previous + 2 * 1024 * 1024 || bytes == LoopbackAudioServer.SONG.length);
            assertEquals(LoopbackAudioServer.SONG.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
            previous = bytes;
        }
        // The last progress step reports the whole file.
        assertEquals(LoopbackAudioServer.SONG.length, previous);
        Intent downloaded = broadcasts.get(4);
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The request's extras travel back with every broadcast.
        assertEquals("audio_cache.dat", downloaded.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        // The Accept header from the request reaches the server unchanged.
        assertEquals("audio/*", server.lastAcceptHeader);
        assertArrayEquals(LoopbackAudioServer.SONG, Files.readAllBytes(to.toPath()));
        // Only the target file is left, with nothing else in the directory.
        assertEquals(Arrays.asList("song.mp3"), Arrays.asList(dir.list()));
    }

    @Test
    public void reportsErrorForHttpErrorAndRefusedType() throws Exception {
        start(request("/missing.mp3", new File(dir, "missing.mp3")));
        waitFor(() -> actions().contains("ERROR"));
        // An HTTP failure reports its status code in the message.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        // Cleared so the second check sees only the second request's broadcasts.
        broadcasts.clear();
        start(request("/page.html", new File(dir, "page.mp3")));
        waitFor(() -> actions().contains("ERROR"));
        // A refused content type is named in the message.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(actions().contains("DOWNLOADED"));
        // Neither failed request left a file behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        File to = new File(dir, "slow.mp3");
        Intent request = request("/slow.mp3", to);
        // The controller is kept so the cancel reaches the same service instance.
        ServiceController<FileDownloader> controller = start(request);
        // Cancelled once the first 2 MiB are in; the rest waits on the server.
        waitFor(() -> actions().contains("PROGRESS"));

        // What AudioCacheService.cancelDownload sends.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, request.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Start id 2 for the cancel.
        controller.withIntent(cancel).startCommand(0, 2);
        waitFor(() -> actions().contains("CANCELLED"));
        // The service stopped itself; Android destroys it then.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Releases the held response so the download can end, then polls until the partial file is
        // gone.
        server.release();
        waitFor(() -> dir.list().length == 0);

        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(actions().contains("ERROR"));
        assertFalse(to.exists());
    }

    @Test
    public void aCancelForAnotherUriIsDroppedAndOneWithoutExtrasCancelsTheDownload() throws Exception {
        File to = new File(dir, "slow.mp3");
        Intent request = request("/slow.mp3", to);
        ServiceController<FileDownloader> controller = start(request);
        waitFor(() -> actions().contains("PROGRESS"));

        Intent other = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // A cancel naming a different URI than the one downloading.
        other.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/song.mp3"));
        controller.withIntent(other).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // One idle pass shows no CANCELLED for the other URI.
        assertFalse(actions().contains("CANCELLED"));

        // A cancel with no extras at all, start id 3, still cancels the running download.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)).startCommand(0, 3);
        waitFor(() -> actions().contains("CANCELLED"));
        // The CANCELLED broadcast names the URI of the download it stopped.
        assertEquals(request.getStringExtra(FileDownloader.EXTRA_FROM_URI),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Both cancels then pass through the queue without a job of their own.
        server.release();
        // Waits until the service stops itself with the last start id, 3.
        waitFor(() -> shadowOf(controller.get()).getStopSelfId() == 3);
        ShadowLooper.idleMainLooper();
        // The cancelled download did not turn into an error.
        assertFalse(actions().contains("ERROR"));
        assertFalse(to.exists());
        controller.destroy();
    }
}
