/*
 * Runs playlist work for the app on the single worker thread of an IntentService: ACTION_LOAD
 * reads a playlist file, ACTION_EXPAND builds a larger playlist from string-array resources, and
 * ACTION_SAVE writes the current playlist. Each result is reported as a LocalBroadcastManager
 * broadcast. Each step also writes a PlaylistStatus through setStatus into SharedPreferences,
 * which readStatus reads back. The static loadedPlaylist carries a playlist from a load into later
 * expand and save intents. ACTION_CANCEL is acted on in onStartCommand on the main thread, so it
 * can flag work already in progress.
 */
package com.mivorio.dev391844.app447748;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio57491_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
	 * the main thread to cancel a read in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError copies its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on ACTION_CANCEL; the load and expand paths check it after or
	 * before their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; set by a successful load or expand and read by
	 * expand and save.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio57491_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio57491_PlaylistManager.class.getSimpleName());
	}

	private static final String PREFIX = "com.mivorio.dev391844.app447748.Audio57491.PlaylistManager.";

	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app447748.PlaylistManager.";

	/**
	 * Drops the trailing dot, turning "...Audio57491.PlaylistManager." into
	 * "...Audio57491.PlaylistManager" for the preferences file name.
	 */
	private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int; used only when a
	 * load intent carries no max-age extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio57491_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so intents from this
		// factory accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the file read succeeds and is fresh enough; otherwise returns
	 * null and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND), or leaves it
	 * unchanged when the read was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlistFile != null)
		{
			try
			{
				// Taken before the read so the time spent loading is not counted toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				// A cancelled load returns null without a status change, and the caller reports it as
				// a cancelled load.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					// do nothing here, the file read just can't continue
				}
				else
				{
					long age = now - playlistFile.timestamp;
					
					// && binds tighter than ||, so this is maxAge <= 0 || (0 <= age <= maxAge).
					// With the one-day default, a file stamped 2 h ago has age 7,200,000 and is
					// fresh; a timestamp in the future gives a negative age and counts as stale.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is still returned when cancelled, but AudioService is not
						// told, and the caller reports the load as cancelled.
						if (!cancelled)
						{
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Only actions and broadcasts use this prefix; extra keys use EXTRA_PREFIX.
	 */
	public static String getActionPrefix() 
	{
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) 
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise status goes SAVING, then SAVED with BROADCAST_PLAYLIST_SAVED, or
	 * ERROR_SAVING with an error broadcast if save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename)
	{
		if (playlist == null || outputFilename == null || "".equals(outputFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// setStatus runs first because broadcastError reads the current status into the
			// intent.
			broadcastError(outputFilename, null);			
		}
		else
		{
			boolean saveFailed = false;
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null)
			{
				try 
				{
					playlistFile.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, outputFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				catch (IOException e) 
				{
					saveFailed = true;
					e.printStackTrace();
				}
			}
			if (saveFailed)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFilename, null);			
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked cancelled
		// when the service is torn down.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so a readStatus from another component right after sees the
	 * new value, at the cost of blocking the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * filename and playlistId are added only when non-null, so receivers must treat both extras as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			// Status goes to LOADING before validation, so an empty filename shows LOADING only
			// briefly before ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always supplies 0 (no
				// limit).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation outranks success: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whichever of NOT_FOUND, STALE or ERROR_LOADING
						// loadPlaylist left.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always starts from the playlist kept by the last successful load or
				// expand; with none, it fails as ERROR_EXPANDING.
				Playlist basePlaylist = loadedPlaylist;
				
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String basePlaylistId = basePlaylist.id;
					// Each of the four ids must name a string-array resource, since getStringArray
					// throws Resources.NotFoundException for an unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
	
					// Checked before building the expander so no resources are read after a cancel
					// already arrived.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The expander keeps the base playlist's id, title, description,
							// author, image and link; only the tracks come from the resource
							// arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
	
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.link = basePlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled while expand runs, by onStartCommand or
					// onDestroy, so this is checked after the build.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, outputFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches work that
		// onHandleIntent is still doing instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
