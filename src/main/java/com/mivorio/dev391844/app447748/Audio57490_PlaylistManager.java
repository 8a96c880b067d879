/*
 * Runs playlist jobs one at a time on a background worker: load a playlist file, expand the
 * current playlist from string-array resources, or save it to a file. Each job records its
 * progress as a PlaylistStatus, both in a field and in private shared preferences, so the static
 * status queries can read it from any context. Each job reports its outcome as a local broadcast
 * carrying the status, filename or playlist id. A loaded or expanded playlist is kept in a static
 * field that later expand and save jobs read. A cancel intent is caught in onStartCommand before
 * it is queued; it sets flags and cancels the active loader or expander so a running job stops and
 * reports a cancelled status.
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

public class Audio57490_PlaylistManager extends IntentService {
	static final String EXTRA_FILENAME_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns the age check in loadPlaylist off, so a file of any age is
	 * accepted.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Applies only when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String SHARED_PREF_NAME = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager";
	static final String SHARED_PREF_STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.ERROR";

	// Broadcast extra keys
	static final String EXTRA_STATUS_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID_KEY = "com.mivorio.dev391844.app447748.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance; load and expand jobs set it, and expand and
	 * save jobs read it.
	 */
	private static Playlist _currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager _broadcastManager;
	private volatile Playlist.PlaylistFile _loader;
	private volatile Playlist.PlaylistExpander _expander;
	private volatile boolean _cancelRequested;

	public Audio57490_PlaylistManager() {
		super("Audio57490_PlaylistManager");
	}

	/**
	 * Matches the start of every action and broadcast name, but not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		_currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expand may end with a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string comes from setStatus and
	 * is an enum constant's name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The max age is set to 0, which turns the age check off, so a load started with this intent
	 * accepts the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio57490_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, before it waits in the queue, so
	 * a cancel can reach a job that is still running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancellation to ensure we break out of long-running loops
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			_cancelRequested = true;
			if (_loader != null) {
				_loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (_expander != null) {
				_expander.cancel();
			}
			// Stop processing jobs as soon as possible
			stopSelf();
		}

		// The cancel intent is still queued as usual; when it reaches onHandleIntent, that method
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while a save is running, so the file being written is not
		// marked cancelled; the expander is cancelled if it is pending or running.
		if (_status != PlaylistStatus.SAVING && _loader != null && (_loader.isPending() || _loader.isRunning())) {
			_loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
			_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing name fails at once with ERROR_LOADING; the filename is added
				// to the broadcast only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The cancel test comes before the null test, so a cancelled load reports
					// CANCELLED_LOADING even though loadPlaylist may already have set STALE, FRESH
					// or ERROR_LOADING.
					if (_cancelRequested || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS_KEY, _status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						_broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store in our static playlist variable
						_currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME_KEY,  filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
						_broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once, so the rest of this job works on the same source
				// even if the field changes.
				Playlist sourcePlaylist = _currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = sourcePlaylist.id;
					int resIdFiles = 0;
					int resIdTitles = 0;
					int resIdDescriptions = 0;
					int resIdTrackTypes = 0;
					String playlistFilename = null;
					boolean saveAfterExpanding = false;

					// Missing ids stay 0; the caller must send all four array ids, because
					// getStringArray is called on each one.
					resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, resIdFiles);
					resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, resIdTitles);
					resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, resIdDescriptions);
					resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, resIdTrackTypes);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME_KEY);
					// A save needs the flag and a non-empty name; a null name passes this test,
					// but savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false));

					Playlist newPlaylist = null;
					// A cancel that arrived before expanding starts ends the job here, before any
					// resources are read.
					if (_cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							_expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (_expander != null) {
								String[] files = resources.getStringArray(resIdFiles);
								String[] titles = resources.getStringArray(resIdTitles);
								String[] descriptions = resources.getStringArray(resIdDescriptions);
								String[] trackTypes = resources.getStringArray(resIdTrackTypes);
								Playlist.PlaylistExpander expander = _expander;
								// The source playlist's metadata is copied onto the expander so
								// that the built playlist carries the same description, author,
								// image and link.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.link = sourcePlaylist.link;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked first, so a cancelled expansion discards any playlist it built and
					// leaves the current playlist unchanged.
					if (_expander != null && (_expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before the static
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							_currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, newPlaylist.id);
							_broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Status then moves from EXPANDED to SAVING, and ends as SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; a null playlist or a null or empty name
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_KEY));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if the file loaded, was not cancelled and is fresh enough; otherwise
	 * it returns null and leaves the reason in the status. The loader is stored in the field so
	 * that a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		long calledAt = 0;
		_loader = new Playlist.PlaylistFile();
		if (_loader != null) {
			try {
				// The time is taken before the load, so the time the load takes does not add to
				// the file's age.
				calledAt = System.currentTimeMillis();
				_loader.load(this, filename);
				if (_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Only proceed if the load was neither cancelled nor failed
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					// Example: calledAt 1000000 and timestamp 400000 give an age of 600000, which
					// is within the one-day default of 86400000, so the result is FRESH.
					long ageMilliseconds = calledAt - _loader.timestamp;
					// Age is the time since the file was saved; a negative age (save time in the
					// future) counts as stale unless the age check is off, e.g. maxAge 86400000
					// and age 90000000 gives STALE.
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = _loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// On a cancel the playlist is still returned, but AudioService is not
						// told, and onHandleIntent reports the load as cancelled.
						if (!_cancelRequested) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with a file built from the playlist, so onDestroy sees it but does
	 * not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			_loader = new Playlist.PlaylistFile(playlistToSave);
			if (_loader == null) {
				return;
			}
			try {
				_loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME_KEY, playlistFilename);
				_broadcastManager.sendBroadcast(broadcastIntent);
				// Only success returns here; bad arguments and an IOException fall through to
				// ERROR_SAVING below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is on disk before the job moves to its
	 * next step.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		String statusString = status.name();
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS_KEY, statusString);
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, not from preferences; the filename and playlist id are
	 * added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS_KEY, _status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		}
		_broadcastManager.sendBroadcast(broadcastIntent);
	}
}
