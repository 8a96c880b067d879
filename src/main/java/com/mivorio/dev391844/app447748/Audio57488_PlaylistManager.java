/*
 * Loads a saved playlist from a file, expands the shared in-memory playlist into tracks taken from
 * string-array resources, and saves a playlist back to a file. Each request runs on the
 * IntentService worker thread in the order it arrives, and results go to listeners as local
 * broadcasts. The latest loaded or expanded playlist is kept in a static field that other classes
 * can read or replace. Each phase change goes both into a volatile field and into a private
 * preferences file, so the static status helpers work from any context. Cancel requests are caught
 * in onStartCommand on the main thread and mark the loader or expander that is in flight.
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

public class Audio57488_PlaylistManager extends IntentService {

    /** Most recently loaded or expanded playlist. */
    private static Playlist sharedPlaylist = null;

    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so only receivers in
     * this app's process get them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while the worker
     * thread creates these objects and drives them; the main thread cancels by writing to them.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one cancel it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested = false;

    /** Shared preferences file holding the current status. */
    private static final String PREFS_NAME = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager";
    /** Preference key of the current status. */
    private static final String STATUS_KEY = "STATUS";

    /** Service actions. */
    private static final String ACTION_LOAD = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.CANCEL";

    /** Service broadcasts. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.ERROR";

    /** Extra for service intents and broadcasts. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME";
    /** Extra for service broadcasts. */
    private static final String EXTRA_STATUS = "com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS";
    /** Extra for service broadcasts. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.PLAYLIST_ID";

    /** Extras for service intents. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string arrays in this app's resources; the expand action reads them, and a missing
     * extra gives 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs the filename extra not to be an empty string; savePlaylist
     * still rejects a null or empty name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Constructor.
     */
    public Audio57488_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio57488_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because the worker thread handles intents one at a time and
            // would reach a queued cancel only after the running job had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // Either object may still be null if no load or expand has run in this instance.
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels again whatever is pending or running.
                stopSelf();
            }
        }

        // Every intent, cancels included, still goes to the superclass to be queued; in
        // onHandleIntent the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader wraps the save and is left alone; at any other
        // time a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action; an unknown action has no effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra a cached file may be up to one day old; createLoadIntent passes 0,
            // which turns off the age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Load the playlist from the saved file.
            Playlist playlist = null;
            // A null or empty name fails at once with ERROR_LOADING.
            if (filename != null && !filename.isEmpty()) {
                playlist = this.loadFromFile(filename, maxAgeMillisecs);
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // This check comes after the load because a cancel from the main thread can arrive
            // while loading; the expander field survives across intents, so a cancelled expander
            // from an earlier job also ends this load as cancelled.
            if (cancelRequested || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so a receiver
                    // that calls getPlaylist sees the new one.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status that loadFromFile left, for example STALE, NOT_FOUND or
                // ERROR_LOADING, lets receivers tell why nothing was loaded.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the shared playlist; if there is none, it fails with
            // ERROR_EXPANDING and the broadcast carries no extras.
            final Playlist sourcePlaylist = Audio57488_PlaylistManager.sharedPlaylist;
            if (sourcePlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, null);
                return;
            }
            Playlist expandedPlaylist = null;

            final String sourcePlaylistId = sourcePlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string counts as no name here.
            final boolean filenameGiven = !"".equals(saveFilename);
            final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    && filenameGiven;

            // A cancel that arrived before this point stops the job before any resources are read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                final Resources r = getResources();
                if (r != null) {
                    // Stored in the field so a cancel from onStartCommand or onDestroy can reach
                    // it while expand runs; only the source's id, title and the four copied fields
                    // carry over, and the tracks come from the resource arrays.
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (this.expander != null) {
                        // Expand the loaded playlist into an array of items.
                        String[] trackFiles = r.getStringArray(filesResId);
                        String[] trackTitles = r.getStringArray(titlesResId);
                        String[] trackDescriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        this.expander.description = sourcePlaylist.description;
                        this.expander.imageUrl = sourcePlaylist.imageUrl;
                        this.expander.author = sourcePlaylist.author;
                        this.expander.link = sourcePlaylist.link;
                        expandedPlaylist = this.expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Checked before anything is published, so a cancelled expansion neither replaces the
            // shared playlist nor gets saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, sourcePlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast goes out and before the shared
                // playlist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // The save runs on this same worker thread, so it finishes before the next
                    // queued intent starts.
                    this.savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, sourcePlaylistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever is shared at this moment: the last playlist loaded, expanded or
            // passed to setPlaylist.
            this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided parameters.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // Kept in the field so the main thread can mark it cancelled; each load replaces the
        // previous loader.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a limit of 86,400,000 ms, a file stamped 90,000,000 ms before the start
                    // is stale; a timestamp later than the start gives a negative age and is also
                    // stale; a limit of 0 or less skips the check.
                    long savedMillisAgo = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (savedMillisAgo < 0 || savedMillisAgo > maxAgeMillisecs)) {
                        // playlist cache is stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // After a cancel the service is not told, but the playlist is still returned
                    // and onHandleIntent reports the cancel.
                    if (!cancelRequested) {
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }

                    return loadedPlaylist;
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached when the load failed or was cancelled, or after an exception; the result is then
        // null.
        return loadedPlaylist;
    }

    /**
     * Handle action Save to save the playlist in the provided background thread with the provided parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !filename.equals("")) {
            this.setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field, which onDestroy leaves alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error path below, which every other outcome
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } // end loader != null
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    /**
     * Sets the field and the persisted copy together; commit writes to storage before it returns,
     * on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status current at the time of the call, so each caller sets the
     * status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Build an intent that loads the playlist from the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An age of 0 makes loadFromFile skip the staleness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio57488_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return The prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ name starts with this string; the extra names do not.
        return "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        // Replaces the shared playlist with no broadcast and no status change; a later save action
        // writes this one.
        sharedPlaylist = playlist;
    }

    /**
     * Get the most recently loaded or expanded in-memory playlist.
     * @return The playlist, or null if no playlist has been loaded.
     */
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Is this PlaylistManager expanding playlist items to an in-memory playlist?
     * @param context Calling context.
     * @return True if it is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so no reference to a running service is needed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is this PlaylistManager loading or expanding playlist items to an in-memory playlist?
     * @param context Calling context.
     * @return True if it is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is this PlaylistManager saving or expanding playlist items to an in-memory playlist?
     * @param context Calling context.
     * @return True if it is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String playlistStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // With no stored key the result is UNKNOWN; a stored name that matches no
                // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(playlistStatus);
            }
        }
        return status;
    }

}
