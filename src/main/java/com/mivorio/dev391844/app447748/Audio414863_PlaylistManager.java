/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome through LocalBroadcastManager. Each stage's PlaylistStatus is written
 * to private SharedPreferences, so the static helpers such as readStatus can query it from any
 * ContextWrapper. Loading reads a PlaylistFile, checks its timestamp against a maximum age and
 * keeps the result in the static currentPlaylist. Expanding builds a new playlist from
 * currentPlaylist and four string-array resources, and can then save it; saving writes
 * currentPlaylist to a file. A cancel request is caught in onStartCommand, which sets the volatile
 * flag and marks the in-flight loader or expander so the worker can stop.
 */
package com.mivorio.dev391844.app447748;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audio414863_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate; every result and error broadcast goes through it, so onCreate must run
	 * before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so it is shared across service instances: a successful load or expand replaces it,
	 * expand and save read it, and the static accessors expose it to other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus mirrors it into preferences and broadcastError reports its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and not cleared in this class, so it affects
	 * every later request handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The PlaylistFile most recently used for a load or a save; onDestroy and onStartCommand set
	 * its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * The expander from the latest expand request; it is cancelled from the main thread by
	 * onDestroy or a cancel intent.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio414863_PlaylistManager()
	{
		super( "Audio414863_PlaylistManager" );
	}

	/**
	 * Puts a max age of 0, which turns off the age check in loadPlaylist. An intent that lacks the
	 * extra gets one day by default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(actionLoadPlaylist, null, context, Audio414863_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, load failure, staleness or an IO error, and the status it sets tells
	 * these cases apart. On success it sets FRESH and also notifies AudioService unless a cancel
	 * has arrived.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader == null)
			return playlist;

		try
		{
			// The clock is read before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// Example: if the timestamp is 1,000 ms before now and the max age is one day
			// (86,400,000 ms), the age is 1,000 and the playlist is used. A negative age, meaning
			// a timestamp in the future, is treated as stale.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			if (!cancelled)
				AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN if
	 * nothing was ever stored; valueOf throws IllegalArgumentException for a stored string that is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(preferenceStatus))
			status = PlaylistStatus.valueOf(preferences.getString(preferenceStatus, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException takes the same path, and the saved broadcast is sent only after
	 * save returns normally.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(actionPlaylistSaved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(extraFilename, filename);
				broadcastManager.sendBroadcast(intent);

			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first, then commit() writes the preference synchronously, so a readStatus
	 * call that follows sees the new value. The blocking write runs on the worker thread, except
	 * when called from onStartCommand paths.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString(preferenceStatus, value.name());
		editor.commit();
	}

	/**
	 * Sends the status name currently held in the field, so callers set the status before calling
	 * this. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(actionPlaylistError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (filename != null)
			intent.putExtra(extraFilename, filename);
		if (playlistId != null)
			intent.putExtra(extraPlaylistId, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus of any instance,
	 * including after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Leaves the loader alone while a save is in progress, so a write that is under way is not
		// marked cancelled; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (actionLoadPlaylist.equals(action))
		{
			// LOADING is stored before the filename is checked, so a missing name changes the
			// status from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(extraFilename);
			// When the extra is absent the maximum age is one day; createLoadIntent always passes
			// 0, which disables the check.
			final long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel takes precedence: any of the three flags reports CANCELLED_LOADING, even if
			// a playlist was loaded before the cancel arrived.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent result = new Intent();
					result.setAction(actionPlaylistLoaded);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only here on a load path, and only when loading
					// succeeded and no cancel was seen.
					currentPlaylist = playlist;
					result.putExtra(extraFilename, filename);
					result.putExtra(extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(result);
				}
			}
			else
			{
				// Carries the status that loadPlaylist left behind, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why no playlist came back.
				Intent result = new Intent();
				result.setAction(actionPlaylistNotLoaded);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(extraStatus, status.name());
				result.putExtra(extraFilename, filename);
				broadcastManager.sendBroadcast(result);
			}
		}
		else if (actionExpandPlaylist.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The expansion reads the playlist from the last successful load or expand; if there
			// is none, the request ends in ERROR_EXPANDING with no playlist id.
			Playlist sourcePlaylist = currentPlaylist;
			Playlist playlist = null;
			if (sourcePlaylist != null)
			{
				String playlistId = sourcePlaylist.id;
				// The caller must supply all four resource ids; a missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(extraFilesResId, 0);
				int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				String filename = intent.getStringExtra(extraFilename);
				// An empty filename turns saving off. An absent filename, which is null, passes
				// this test, so with the flag set savePlaylist is called and reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

				// A cancel that arrived before this request began stops it before any resources
				// are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else
				{
					String[] filenames;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new expander takes the source playlist's id and title, and the
							// following lines copy its description, author, link and image URL, so
							// the expanded playlist keeps the source's metadata.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expander.imageUrl = sourcePlaylist.imageUrl;
								// The four arrays are passed as parallel lists of filenames,
								// titles, descriptions and track types for the tracks of the
								// expanded playlist.
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancelled expander wins over a built playlist, so a result produced after a
				// cancel is discarded with CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					// The order is EXPANDED, then the AudioService notification, then the
					// broadcast and the replacement of currentPlaylist, and only after that an
					// optional save, whose status then overwrites EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent result = new Intent();
						result.setAction(actionPlaylistExpanded);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra(extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(result);
					}

					if (saveAfter)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (actionSavePlaylist.equals(action))
		{
			// SAVING is stored here even when the input is invalid; savePlaylist then changes it
			// to ERROR_SAVING, or stores SAVING again and goes on to write.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
		}
		else if (actionCancel.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread for every startService call. A cancel is handled here because
	 * onHandleIntent runs requests one at a time and would reach it only after the current job.
	 * The cancel intent is still queued by super and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (actionCancel.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The action names share the prefix returned by getPrefix; the extra keys below use a shorter
	 * prefix without the Audio414863 part.
	 */
	private static final String actionLoadPlaylist =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.action.LOAD";
	private static final String actionSavePlaylist =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.action.SAVE";
	private static final String actionExpandPlaylist =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.action.EXPAND";
	private static final String actionCancel =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.action.CANCEL";

	private static final String actionPlaylistLoaded =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String actionPlaylistNotLoaded =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String actionPlaylistExpanded =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String actionPlaylistSaved =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String actionPlaylistError =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager.broadcast.ERROR";

	private static final String extraFilename =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAgeMillisecs =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResId =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraStatus =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS";
	private static final String extraPlaylistId =
		"com.mivorio.dev391844.app447748.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file that setStatus and readStatus share; the STATUS key holds the
	 * PlaylistStatus constant name.
	 */
	private static final String preferencesName =
		"com.mivorio.dev391844.app447748.Audio414863.PlaylistManager";
	private static final String preferenceStatus = "STATUS";
}
