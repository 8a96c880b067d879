/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts whose actions start with
 * ACTION_PREFIX. Progress lives in a status field that setStatus also writes to private shared
 * preferences, so the static getStatus and is* helpers can read it from any context. The loaded or
 * expanded playlist is kept in a static field read by getPlaylist; expand and save both work on
 * that field, so a load or expand must have succeeded first. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
 */
package com.mivorio.dev391844.app447748;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio57486_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app447748.PlaylistManager.";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent and loadPlaylist.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty, and is shared by every instance in the process.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader and expander of the current request, replaced on each request and kept so that a
     * cancel or onDestroy can reach them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio57486_PlaylistManager() {
        super("Audio57486_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness test in loadPlaylist, so a file of any
     * age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                Audio57486_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on failure, on cancellation or for a stale file, leaving the reason in status;
     * it returns a playlist only when status ends as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against the start of the request.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null without changing status; onHandleIntent then
                // sees isCancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long age = time - loader.timestamp;
                // Example: with maxAgeMillis at DAY_IN_MILLIS (86,400,000) and a timestamp
                // 90,000,000 ms before time, age is 90,000,000, which is over the limit, so the
                // result is STALE and null; a timestamp later than time gives a negative age and
                // is also STALE.
                if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only if no cancel arrived during the load.
                    if (!cancelled) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers without a reference to the service still see the
     * latest value; it is UNKNOWN until setStatus has written one, and valueOf parses the name
     * that setStatus stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev391844.app447748.Audio57486.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist (nothing loaded yet) or a null or empty filename ends as ERROR_SAVING with
     * an ERROR broadcast, and no file is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist saved
            Intent i = new Intent();
            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            // PLAYLIST_SAVED carries only the filename, not a playlist id.
            broadcastManager.sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here; commit writes synchronously, so a getStatus call from
     * another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev391844.app447748.Audio57486.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status before calling; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers use the persisted status, so they still report the last state written after
     * the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers registered with
        // LocalBroadcastManager in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, which lets a save
        // finish writing; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // LOAD: a missing or empty filename ends as ERROR_LOADING; otherwise the result is one of
        // PLAYLIST_LOADED, ERROR (for a cancel) or PLAYLIST_NOT_LOADED.
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra(EXTRA_PREFIX
                            + "extra.FILENAME");
            final long maxAgeMillis = intent
                    .getLongExtra(EXTRA_PREFIX
                            + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns and takes precedence over a loaded
            // playlist, which is then neither stored nor announced.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast playlist loaded
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX
                            + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sendBroadcast, so receivers that call getPlaylist get the new
                    // playlist.
                    setPlaylist(playlist);
                    i.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                            filename);
                    i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                return;
            }
            // PLAYLIST_NOT_LOADED carries the status that loadPlaylist left, such as NOT_FOUND,
            // ERROR_LOADING or STALE.
            Intent i = new Intent();
            i.setAction(ACTION_PREFIX
                    + "broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_PREFIX + "extra.STATUS",
                    status.name());
            i.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(i);
            return;
        }
        // EXPAND builds a new playlist from four string-array resources named by id extras, and
        // copies the current playlist's id, title, description, author, image URL and link into
        // it.
        if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                playlistId = playlist.id;
                int filesResourceId = intent.getIntExtra(
                        EXTRA_PREFIX
                                + "extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(
                        EXTRA_PREFIX
                                + "extra.TITLES_RES_ID", 0);
                int descsResourceId = intent.getIntExtra(
                        EXTRA_PREFIX
                                + "extra.DESCRIPTIONS_RES_ID", 0);
                int typesResourceId = intent.getIntExtra(
                        EXTRA_PREFIX
                                + "extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                // The save flag is read only when the filename is not the empty string.
                boolean saveAfterExpanding = false;
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_PREFIX
                                    + "extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] fileLocations = resources.getStringArray(filesResourceId);
                            String[] trackTitles = resources.getStringArray(titlesResourceId);
                            String[] trackDescriptions = resources
                                    .getStringArray(descsResourceId);
                            String[] trackTypes = resources.getStringArray(typesResourceId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(fileLocations, trackTitles, trackDescriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while expand runs; its result
                // is then dropped and the current playlist stays as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first; the expanded playlist then replaces the current
                    // one before the PLAYLIST_EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX
                                + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Reuses savePlaylist, so status goes from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // With no current playlist the request fails as ERROR_EXPANDING with a null playlist
            // id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        // SAVE writes whichever playlist is current, the last one loaded or expanded.
        if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent
                    .getStringExtra(EXTRA_PREFIX
                            + "extra.FILENAME");
            savePlaylist(getPlaylist(), filename);
            return;
        }
        // The cancel work is done in onStartCommand, so nothing is left to do here.
        if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a worker that is still busy with an earlier intent.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any active loader or
            // expander.
            stopSelf();
        }
        // The superclass call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
