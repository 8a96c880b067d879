/*
 * Tests AudioCacheService by sending it the same intents and binder calls the screens use, against
 * a loopback HTTP server. runUntil acts as a small service host: it runs the main looper, forwards
 * service starts either back to the cache service, into a list for AudioService, or to one worker
 * controller per class, and destroys workers that stopped themselves after their latest start.
 * Local broadcasts are recorded in order, and lastBroadcast finds the newest one whose action ends
 * with a given suffix. Tests then check the cache items, the files on disk, the saved cache file,
 * and whether the service has left the foreground.
 */
package com.mivorio.dev391844.app447748;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService through the intents and calls of the screens' context-menu groups 11, 12, 13,
 * 18 and 19, with its workers run as Android would run them, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name used here.
     */
    private static final String P = "com.mivorio.dev391844.app447748.";

    private Application app;
    private LoopbackAudioServer server;
    private ServiceController<AudioCacheService> controller;
    /** The service as the screens' cacheConnection gets it through the binder. */
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records local broadcasts in arrival order; tests clear the list when they need a fresh SAVED
     * broadcast.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** Services started that are not part of the cache (the autoplay target). */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * One controller per worker class name, as Android keeps one instance per service, plus the
     * start id last given to each worker.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter is shared by the cache service and the workers, so start ids keep increasing
     * across all of them.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets downloads start; one test unmounts it to check that a download is
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LoopbackAudioServer();
        IntentFilter filter = new IntentFilter();
        // Each cache action name is built from the prefix; DEFAULT is added because an
        // IntentFilter with no categories does not match broadcasts that carry one.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so everything registered with it goes.
        for (ServiceController<? extends Service> worker : workers.values()) worker.destroy();
        // The workers are destroyed before the service they may report to.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop();
        // Null registrations for both cache files, the same reset the restart test does, so the
        // next test's service starts without this test's caches.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio57486_cache.dat", null);
    }

    /** Starts the service and does what Audio57486's cacheConnection does once it is bound. */
    private void startService() throws InterruptedException {
        // Only create() is run; the binder is taken straight from onBind, the way the screens'
        // connection obtains the service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        service.selectFile("audio_cache.dat");
        service.preload("Audio57486_cache.dat");
        // preload starts a worker, and the setup waits until it has finished and been destroyed.
        runUntil(() -> workers.isEmpty());
    }

    /** Group 11 (autoplay) and group 12 (no autoplay) of Audio57486, as sent with no bound service. */
    private Intent downloadIntent(String uri, boolean autoplay) {
        // The class-qualified intent is picked up by runUntil's check against AudioCacheService
        // when the service forwards it to itself.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        if (autoplay) {
            Intent playIntent = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
            playIntent.putExtra(P + "extra.TRACK_INDEX", 3);
            // Request code 1 and flags 0; track index 3 is checked later on the intent that
            // reaches otherStarts.
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, playIntent, 0));
        }
        return intent;
    }

    /** Group 19. */
    private Intent deleteIntent(String uri) {
        Intent intent = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    private void send(Intent intent) {
        // Delivers the intent straight to onStartCommand with a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Lets the main looper run and starts each service that was started, one instance per class,
     * until done. A worker that stopped itself after its last request is destroyed at once, as
     * Android does.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The loop fails after 20 s without done becoming true; it only checks done once no
        // started service is pending.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            destroyStoppedWorkers();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioCacheService.class.getName())) {
                    // Intents the service sends to itself are delivered to the same controller,
                    // not a new instance.
                    send(next);
                } else if (name.equals(P + "AudioService")) {
                    otherStarts.add(next);
                } else try {
                    ServiceController<? extends Service> worker = workers.get(name);
                    if (worker == null) {
                        worker = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                        workers.put(name, worker);
                    }
                    // The id is recorded before delivery, so a stopSelf(id) from this start can be
                    // matched against it.
                    lastStartIds.put(name, ++startId);
                    worker.withIntent(next).startCommand(0, startId);
                    // A worker that stopped itself during onStartCommand is removed at once, so
                    // the next start of that class creates a new instance.
                    destroyStoppedWorkers();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Keeps draining started services before checking done, so done is tested only
                // when nothing is pending.
                continue;
            }
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private void destroyStoppedWorkers() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = workers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // A plain stopSelf() leaves the id at 0; stopSelf(id) counts only when it matches the
            // worker's latest start, as with stopSelfResult.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    /**
     * Matches by suffix, so "SAVED" finds the full prefixed action; the latest match wins.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(action)) last = intent;
        return last;
    }

    @Test
    public void downloadAndPlayStoresTheFileSavesTheCacheAndPlays() throws Exception {
        String uri = server.url("/song.mp3");
        send(downloadIntent(uri, true));
        // Waits for the save and for every worker to end, since the download, the save and the
        // autoplay all go through workers.
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        String path = service.getFilePath(uri);
        // The path can be looked up by the URI or by the item's file name, and both lead to the
        // same file.
        assertEquals(path, service.getFilePath(item.fileName));
        assertArrayEquals(LoopbackAudioServer.SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The pending intent reaches AudioService exactly once, with the track index set in
        // downloadIntent.
        assertEquals(1, otherStarts.size());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(3, otherStarts.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Reloading the saved file from disk shows the DOWNLOADED state and path were written, not
        // just held in memory.
        CacheItem saved = AudioCacheLoader.load(app, "audio_cache.dat").getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertEquals(path, saved.path);
    }

    @Test
    public void cachedUriIsReportedAsAlreadyInCache() throws Exception {
        String uri = server.url("/song.mp3");
        send(downloadIntent(uri, false));
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());
        assertTrue(otherStarts.isEmpty());

        send(downloadIntent(uri, false));
        // A second download of a cached URI only broadcasts ALREADY_IN_CACHE; no worker is
        // started.
        runUntil(() -> lastBroadcast("ALREADY_IN_CACHE") != null);
        assertEquals(service.getFilePath(uri), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(workers.isEmpty());
        assertTrue(service.isCached(uri));
        // No download runs, so the service does not stay in the foreground; nor does it without storage.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send(downloadIntent(server.url("/slow.mp3"), false));
        // With storage unmounted, the download starts no worker and the service is not put in the
        // foreground.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancelLeavesNoFileAndStateCancelled() throws Exception {
        String uri = server.url("/slow.mp3");
        send(downloadIntent(uri, false));
        // Cancelled once the first 2 MiB are in; the rest waits on the server.
        runUntil(() -> lastBroadcast(FileDownloader.BROADCAST_PROGRESS) != null);
        File dir = new File(service.getFilePath(uri)).getParentFile();

        service.cancelDownload(uri);  // group 13
        // At most the blocked download worker may remain, since it cannot notice the cancel until
        // the server sends more.
        runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED && workers.size() <= 1);
        // Releasing the server lets the worker continue, see the cancel, and remove its partial
        // file.
        server.release();
        runUntil(() -> dir.list().length == 0 && workers.isEmpty());

        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertNull(lastBroadcast("DOWNLOADED"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() throws Exception {
        String uri = server.url("/song.mp3");
        send(downloadIntent(uri, false));
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // The delete intent goes through onStartCommand, like the intent a screen sends.
        send(deleteIntent(uri));  // group 19
        runUntil(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        CacheItem item = service.getItem(uri);
        // Deletion returns the item to READY and unpins it, rather than removing it from the
        // cache.
        assertEquals(CacheItem.CacheState.READY, item.state);
        assertFalse(item.pinned);
    }

    @Test
    public void aChangeWhileASaveRunsStaysUnsaved() throws Exception {
        String uri = server.url("/song.mp3");
        send(downloadIntent(uri, false));
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        send(save);
        // The short sleep gives the save a head start, so the state change below lands while the
        // save is running.
        Thread.sleep(5);
        service.setState(uri, CacheItem.CacheState.READY);
        broadcasts.clear();
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());

        broadcasts.clear();
        send(save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Because the change was not included in the running save, a save with ONLY_IF_CHANGED
        // still starts a worker, and the file then holds READY.
        assertNotNull(shadowOf(app).peekNextStartedService());
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());
        assertEquals(CacheItem.CacheState.READY, AudioCacheLoader.load(app, "audio_cache.dat").getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsWithTheSameItemsAndProgress() throws Exception {
        String uri = server.url("/song.mp3");
        send(downloadIntent(uri, false));
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());
        service.setProgress(uri, 42000);
        CacheItem before = service.getItem(uri);
        broadcasts.clear();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // Naming the file explicitly saves the same cache that startService selects.
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        send(save);
        runUntil(() -> lastBroadcast("SAVED") != null && workers.isEmpty());

        // A new process: the service starts again and loads the cache file.
        controller.destroy();
        runUntil(() -> workers.isEmpty());
        AudioCacheService.registerCache("audio_cache.dat", null);
        startService();
        runUntil(() -> lastBroadcast("LOADED") != null);

        CacheItem after = service.getItem(uri);
        assertEquals(before.state, after.state);
        assertEquals(before.pinned, after.pinned);
        assertEquals(before.fileName, after.fileName);
        assertEquals(before.path, after.path);
        // The progress set before the save is restored by the load.
        assertEquals(42000, after.progress);
        assertTrue(new File(service.getFilePath(after.fileName)).exists());

        // Setting progress to 0 is the restart-from-the-beginning case.
        service.setProgress(uri, 0);  // group 18: restart from the beginning
        assertEquals(0, service.getItem(uri).progress);
    }
}
