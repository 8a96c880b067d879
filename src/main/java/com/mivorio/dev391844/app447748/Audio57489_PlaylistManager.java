/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, which also persists it in SharedPreferences, so the static readStatus and is… checks
 * can read progress without a service instance. A successful load or expand stores the result in
 * the static sharedPlaylist, and later expand and save requests work from it, so a load must
 * succeed before either has anything to act on. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the running loader or expander through volatile fields.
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

public class Audio57489_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; only successful loads, expansions and
	 * setSharedPlaylist replace it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set by onStartCommand on the main thread while onHandleIntent may be running on the worker
	 * thread; nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	public static final String ACTION_LOAD = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.broadcast.ERROR";
	/**
	 * Also the SharedPreferences file name; getActionPrefix returns it plus a dot, which begins
	 * every ACTION_ and BROADCAST_ string but not the EXTRA_ strings.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager";
    public static final String EXTRA_FILENAME = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio57489_PlaylistManager() {
		super("Audio57489_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(Audio57489_PlaylistManager.ACTION_LOAD, null, context, Audio57489_PlaylistManager.class);
        loadIntent.putExtra(Audio57489_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio57489_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	/**
	 * Returns the playlist with status FRESH, or null with status ERROR_LOADING, STALE or
	 * NOT_FOUND; a cancelled load returns null and sets no status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
		final Playlist.PlaylistFile newLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (newLoader != null) {
			loader = newLoader;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.hasFailed()) {
					setStatus(newStatus);
				}
				// A cancelled load returns before any status is set, so onHandleIntent reports it as
				// cancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: now 10,000 and timestamp 4,000 give an age of 6,000, which is stale for
				// a max age of 5,000. A negative age, meaning a timestamp later than now, also
				// counts as stale.
				long actualAgeMilliSecs = now - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (actualAgeMilliSecs < 0 || actualAgeMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The result is still returned after a cancel, but onHandleIntent then reports it
				// as cancelled instead of loaded.
				if (!cancelled) {
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * valueOf needs the stored text to be an exact constant name; setStatus only ever stores
	 * name() values. Returns UNKNOWN before any status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise, or when the write throws, it
	 * ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist.PlaylistFile newLoader = new Playlist.PlaylistFile(playlist);
			if (newLoader != null) {
				loader = newLoader;
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the error status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any context even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a pending or running load or expansion is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, a saved file older than one day is reported as STALE.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation wins over the result: even a playlist that loaded is reported
					// as CANCELLED_LOADING, and sharedPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						return;
					}
					// The playlist could not be loaded; report the current status.
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: ERROR_LOADING, STALE or
					// NOT_FOUND.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(newIntent);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldPlaylist.id;
				// Each missing resource-id extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes the empty-string test, so the flag alone decides,
				// and savePlaylist then rejects the null name.
				final boolean autoSave = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the old playlist's id, title and other
						// metadata, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.description = oldPlaylist.description;
							expander.link = oldPlaylist.link;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before sharedPlaylist is
					// replaced and the expanded broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// Saving moves the status on from EXPANDED to SAVING, then SAVED or
					// ERROR_SAVING.
					if (autoSave) {
						savePlaylist(newPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds at this moment, which may be null if nothing
				// has loaded yet.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// All cancel work happens in onStartCommand; by the time the queued intent gets here
			// there is nothing left to do.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag work that is in progress on the worker thread.
		// stopSelf then leads to onDestroy, which cancels again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
