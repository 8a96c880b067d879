/*
 * Manages a cache that maps remote audio URIs to downloaded local files and keeps that cache in
 * named files. The actual work runs in other services: FileDownloader downloads, AudioCacheSaver
 * and AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads into a
 * file that is not current. Results come back as local broadcasts, which four inner receivers turn
 * into map updates and this service's own broadcasts. The shared state is the active map `cache`
 * for `currentFile`, a static registry that lets maps be found by file name, and the `activeJobs`
 * count with `pendingDownloads`, which keep the download notification in the foreground. When the
 * count drops to zero, unsaved changes are saved and the service leaves the foreground.
 */
package com.mivorio.dev391844.app447748;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started service, driven by onStartCommand actions, and a bound service, called
 * directly through the binder; both paths act on the same `cache` map.
 */
public class AudioCacheService extends Service implements PendingTask {
	/**
	 * Set in onCreate; every broadcast helper and the status listener send through it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them;
	 * registerCache creates it lazily as a ConcurrentHashMap, and getCache returns null until that
	 * has happened.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * Updated on every status change through cacheListener and after each load or merge;
	 * hasUnsavedChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Advanced only by a SAVED result, and then to saveStartTime rather than to the time the
	 * result arrives.
	 */
	private long lastSaveTime;
	/** When the save in flight started; a SAVED result counts only the changes made before it. */
	private long saveStartTime;
	/**
	 * currentFile names the cache file that `cache` belongs to, with "" meaning none is chosen;
	 * when nextFile is non-empty, it is loaded as soon as the save in flight ends.
	 */
	private String currentFile = "", nextFile = "";
	/**
	 * Each holds the name of the save or load in flight, or "" when there is none. They stop a
	 * second request for the same file and filter result broadcasts so that only the awaited one
	 * is acted on.
	 */
	private String savingFile, loadingFile;
	/**
	 * Counts download requests that hold the foreground notification: download adds one per
	 * request, and each finish path subtracts one and clamps at zero. Reaching zero triggers a
	 * save and stopForeground.
	 */
	private int activeJobs;
	/**
	 * URIs handed to the downloader and not yet finished. The field is set back to null each time
	 * it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	AudioCacheMap cache;
	/**
	 * A null receiver means it is not registered; onCreate registers each one only if it is null,
	 * and onDestroy unregisters it and sets it back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * When non-null, it receives each status change after the local broadcast has gone out.
	 */
	private PendingTask.Listener listener;

	/**
	 * Builds both listeners. mapListener turns the map's delete results into DELETED or ERROR
	 * broadcasts. cacheListener stamps the change time, broadcasts the new state and forwards it.
	 */
	public AudioCacheService() {
		mapListener = new AudioCacheMap.DeleteListener() {
			public final void onDeleted(String fromUri, String path, boolean success) {
				if (success) broadcastDeleted(fromUri, path);
				else broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		};

		// This map is made before cacheListener exists, so its status listener is attached in
		// onCreate, not here.
		cache = new AudioCacheMap(mapListener);
		cacheListener = new PendingTask.Listener() {
			public final void setState(String fromUri, CacheItem.CacheState state) {
				// Stamping here is what makes every status change count as unsaved for
				// saveIfChanged and the ONLY_IF_CHANGED save action.
				lastChangeTime = System.currentTimeMillis();
				setBroadcastState(AudioCacheService.this, fromUri, state);
				if (listener != null) listener.setState(fromUri, state);
			}
		};
	}

	private AudioCacheMap.DeleteListener mapListener;
	private PendingTask.Listener cacheListener;

	/**
	 * Adds or replaces the map for a file name, or removes the entry when the map is null; a null
	 * or empty name is ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (audioCaches == null) audioCaches = new ConcurrentHashMap<>();
			if (audioCaches != null) {
				if (map != null) audioCaches.put(fileName, map);
				else audioCaches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && audioCaches != null) return audioCaches.get(fileName);
		else return null;
	}

	/**
	 * Saves only the current file's map, and does nothing when no change is newer than the last
	 * completed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Records in the service's private preferences, under "notfound_" plus the file name, that the
	 * file has no stored cache; preload reads this flag and skips such files.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Refuses a null or empty name, a null map, or a file whose save is already in flight. The map
	 * is registered under the name before the saver starts, so it can be found through getCache.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, map);
			intent.putExtra("com.mivorio.dev391844.app447748.extra.FILENAME", fileName);
			savingFile = fileName;
			// Taken before the saver starts, so edits made while it runs stay newer than
			// lastSaveTime. Example: a change at 100, a save starting at 150 and a change at 170
			// leave lastSaveTime at 150 after SAVED, and 170 > 150 keeps the cache marked unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map for the name, an empty placeholder is registered and an asynchronous
	 * load starts; the LOADED result calls this again and then finds a map. With a map already
	 * there, it takes over this service's listeners and becomes `cache`.
	 */
	private void setCurrentFile(String fileName, boolean isNew) {
		AudioCacheMap map = getCache(fileName);
		if (map == null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = cacheListener;
			registerCache(fileName, cache);
			loadFile(fileName);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			// With isNew set, entries collected in the previous map, such as downloads started
			// before any file was chosen, are merged into the found map so they are not lost.
			if (isNew && cache != null && map != cache) map.mergeFrom(cache);
			cache = map;
		}
		currentFile = fileName;
	}

	/**
	 * Both stamps start at zero, so there is nothing to save until the first change happens.
	 */
	private boolean hasUnsavedChanges() {
		// Timestamps come from System.currentTimeMillis(), so a change in the millisecond that a
		// save starts counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so each progress update changes the same notification in place; its
	 * channel id matches the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so marking a URI twice leaves a single entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned for each bind, wrapping this instance so callers can reach its
		// public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel audioCacheNotificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheNotificationChannel.setShowBadge(false);
			audioCacheNotificationChannel.enableLights(false);
			audioCacheNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheNotificationChannel);
		}

		// Replaces a missing map or the shared EMPTY instance with a new one, then attaches the
		// status listener that the constructor could not attach.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapListener);
		cache.statusListener = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev391844.app447748.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev391844.app447748.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev391844.app447748.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app447748.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A freshly registered receiver cannot get results for saves started before it
				// existed, so the in-flight marker is reset to let new saves start.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Returning true asks the platform to call onRebind instead of onBind when a client binds
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered first, so results from work still running are no longer handled
	 * by this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the marker here means that the final saveIfChanged below is not refused
			// because of an earlier save that is still running.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay reachable through the static registry, so its listeners are detached to
		// stop it calling back into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
	 * and START_NOT_STICKY keeps the platform from restarting it after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev391844.app447748.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev391844.app447748.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
			// A missing or empty file name falls back to the current file.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			// With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
			// completed save; without it, the save always starts.
			if (!intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) saveCache(fileName);
		} else if (action.equals("com.mivorio.dev391844.app447748.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			loadFile(fileName);
		} else if (action.equals("com.mivorio.dev391844.app447748.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev391844.app447748.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	public final void setState(String fromUri, CacheItem.CacheState state) {
		if (cache != null) cache.setStatus(fromUri, state);
	}

	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	/**
	 * "Pinned" is stored as the map's downloaded flag.
	 */
	public final void setPinned(String fromUri, boolean pinned) {
		if (cache != null) cache.setDownloaded(fromUri, pinned);
	}

	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	public final boolean enqueueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already present on disk, or newly queued, and
	 * false otherwise. The foreground count is raised before any check, so each path that does not
	 * queue a download lowers it again; a queued download is released later by a receiver.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns before activeJobs++, so a repeated request for a pending URI does not add a
		// second count.
		if (isPending(fromUri)) return true;

		Notification notification = getNotificationBuilder().setContentText("").build();
		activeJobs++;
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry is reused only when its file still exists; a recorded path whose file
			// is gone falls through to a new download.
			if (!overwrite && cache.isCached(fromUri)) {
				String cachedPath = cache.getPath(fromUri);
				if (new File(cachedPath).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev391844.app447748.extra.TO_PATH", cachedPath);
					broadcastManager.sendBroadcast(intent);
					activeJobs--;
					if (activeJobs <= 0) stopForeground(true);
					return true;
				}
			}
			// When the cache is unavailable, control falls through to the shared failure exit
			// below.
			if (CacheSettings.isCacheAvailable()) {
				String toPath;
				Intent downloadIntent;

				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// Creates the cache directory if it is missing before a path inside it is handed
				// out.
				File directory = new File(cache.getDirectory());
				directory.mkdirs();

				// The path is stored in the map before the download starts, so lookups made while
				// it runs already return it.
				toPath = cache.createPath(fromUri);
				cache.setPath(fromUri, toPath);

				downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.TO_PATH", cache.getPath(fromUri));
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", autoplay);
				// Tags the job with the cache file that is current now. The receiver compares this
				// tag with currentFile to decide whether the result belongs to the active map or
				// must go to AudioCacheUpdater.
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always sent false here; the method's overwrite argument only
				// decides whether an existing cached copy is reused.
				downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev391844.app447748.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(downloadIntent);

				// Marking the URI pending makes repeat requests return early and lets the
				// finishing broadcast count the job.
				addPendingDownload(fromUri);
				return true;
			}
		}
		activeJobs--;
		if (activeJobs <= 0) stopForeground(true);
		return false;
	}

	/**
	 * Asks the downloader to cancel only when the entry is QUEUED or DOWNLOADING; the outcome
	 * arrives as a CANCELLED broadcast handled by FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState itemState = cache.getStatus(fromUri);
			if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev391844.app447748.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev391844.app447748.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev391844.app447748.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * True for any URI that has an entry in the current map, whatever its state.
	 */
	public final boolean isDownloading(String fromUri) {
		if (cache != null) return cache.contains(fromUri);
		else return false;
	}

	public final String getFilePath(String fromUri) {
		if (cache != null) return cache.getPath(fromUri);
		else return "";
	}

	public final CacheItem getItem(String fromUri) {
		if (cache != null) return cache.getItem(fromUri);
		else return CacheItem.empty();
	}

	public final boolean isCached(String fromUri) {
		if (cache != null) return cache.isCached(fromUri);
		else return false;
	}

	/**
	 * Returns false when the URI is not cached or the cache is unavailable. It returns true
	 * whenever the URI is cached, even when its path is empty and nothing changes. A missing file
	 * is marked not downloaded at once; an existing one is deleted asynchronously.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheAvailable()) {
			if (cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.Callback() {
							public final void onComplete(boolean success) {
								// Runs after the delete task finishes. Only a successful delete
								// clears the downloaded flag and resets the state to READY; a
								// failure leaves the entry unchanged and broadcasts an ERROR.
								if (success) {
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, path);
								} else broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
						return true;
					} else {
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
					}
				}
				return true;
			} else return false;
		} else return false;
	}

	/**
	 * Does nothing for an empty name or for the file that is already current. Switching away from
	 * a current file re-registers and saves the old map before the new one is chosen.
	 */
	public final void selectFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) return;
				else if (currentFile != null && currentFile.length() > 0) {
					registerCache(currentFile, cache);
					saveCache(currentFile);
					setCurrentFile(fileName, false);
				} else setCurrentFile(fileName, true);
			} else setCurrentFile(fileName, false);
		}
	}

	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set, so the loader receiver
	 * merges it into the current map and deletes the file. Files flagged not found and the current
	 * file are skipped, and loadingFile is not touched.
	 */
	public final void preload(String fileName) {
		if (fileName.length() > 0) {
			boolean notExists = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) notExists = prefs.getBoolean("notfound_" + fileName, false);
			}
			if (!notExists && !fileName.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev391844.app447748.extra.FILENAME", fileName);
				intent.putExtra("com.mivorio.dev391844.app447748.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Starts a load unless one for the same file is already in flight; loadingFile is cleared when
	 * a result for that file arrives.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev391844.app447748.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(intent);
			if (fileName.equals(nextFile)) {
				nextFile = "";
			}
		}
	}

	/**
	 * Static, but it sends through the given service's broadcastManager, so that service must
	 * already have run onCreate.
	 */
	private static void setBroadcastState(AudioCacheService service, String fromUri, CacheItem.CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FILE", fromUri);
		service.broadcastManager.sendBroadcast(intent);
	}

	private static void broadcastDownloading(AudioCacheService service, String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.TO_PATH", toPath);
		service.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a generic ERROR with an empty FILE extra and no message, for failures that are not
	 * tied to a single URI.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFailure(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev391844.app447748.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A downloader result belongs to this service when its file tag equals currentFile or the
	 * current map holds the URI. Every action except DOWNLOADED is dropped otherwise; DOWNLOADED
	 * with another file's tag is sent to AudioCacheUpdater to record in that file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.AUDIO_CACHE_FILENAME");
			boolean fileMatches = (fileName != null && fileName.equals(currentFile));
			if ("com.mivorio.dev391844.app447748.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Marking the URI pending here means the later finish broadcast sees it as
					// pending and counts it against activeJobs.
					addPendingDownload(fromUri);
					broadcastDownloading(AudioCacheService.this, fromUri, toPath);
				}
			}
			if ("com.mivorio.dev391844.app447748.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fileMatches || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, so a failed autoplay
									// does not stop the download from being recorded.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// The job counts against activeJobs when it was tagged with the current
						// file or is still pending. Example: with one job active, the count falls
						// to zero here, unsaved changes are saved and the notification leaves the
						// foreground.
						boolean counted = false;
						if (fileMatches) counted = true;
						else if (isPending(fromUri)) counted = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (counted) {
							activeJobs--;
							if (activeJobs <= 0) {
								activeJobs = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whenever the tag is not the current file, even when the block above
					// also handled the URI. The updater gets all the downloader's extras plus the
					// file name, KEY and PATH, and its result comes back to
					// AudioCacheUpdaterReceiver.
					if (!fileMatches) {
						String toPath = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.mivorio.dev391844.app447748.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.mivorio.dev391844.app447748.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev391844.app447748.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.mivorio.dev391844.app447748.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.contains(fromUri))) {
					// Missing byte counts default to zero. The shown name is the last path segment
					// after '/' or, failing that, '\\'. Example: "/data/a/song.mp3" shows
					// "song.mp3", and a path with no separator is shown whole.
					long readBytes = intent.getLongExtra("com.mivorio.dev391844.app447748.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev391844.app447748.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.TO_PATH");
					String shownName = "";
					if (toPath != null) {
						int index = toPath.lastIndexOf('/');
						if (index < 0) index = toPath.lastIndexOf('\\');
						shownName = toPath;
						if (index >= 0) shownName = toPath.substring(index + 1);
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder.setContentText(shownName).setProgress((int) totalBytes, (int) readBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Unlike DOWNLOADED, this clears the pending entry only when the job is counted.
			if ("com.mivorio.dev391844.app447748.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					boolean counted = false;
					if (fileMatches) counted = true;
					else if (isPending(fromUri)) counted = true;
					if (counted) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev391844.app447748.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with the URI; without one, a
					// generic error is sent instead.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev391844.app447748.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.dev391844.app447748.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else broadcastError();
					boolean counted = false;
					if (fileMatches) counted = true;
					else if (isPending(fromUri)) counted = true;
					if (counted) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the file in savingFile. Each outcome clears the marker so the next
	 * save may start, then starts the load waiting in nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app447748.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Only a successful save advances lastSaveTime; after CANCELLED or ERROR the
					// changes stay unsaved, and the next saveIfChanged tries again.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of loads. MERGE_AND_DELETE results come from preload and fold another file
	 * into the current map. Plain results complete a load started through loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.MERGE_AND_DELETE", false)) {
						boolean handled = false;
						// The preloaded file's map, found by name in the registry, absorbs the
						// current entries, becomes `cache` and is registered under currentFile.
						// The source file is then deleted, flagged not found and dropped from the
						// registry so it is not preloaded again.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							AudioCacheMap map = getCache(fileName);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = cacheListener;
								if (map != cache && cache != null) map.mergeFrom(cache);
								cache = map;
								registerCache(currentFile, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache file is expected to be.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.Callback() {
										public final void onComplete(boolean success) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (audioCaches != null) audioCaches.remove(fileName);
								handled = true;
							}
						}
						if (handled) {
							// Stamping a change makes the merged map count as unsaved, so it is
							// written under the current file by the next save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFile)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(nextFile)) nextFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					} else if (fileName.equals(loadingFile)) loadingFile = "";
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				// A preloaded file that is missing is only flagged, so preload does not request it
				// again; a missing regular load reports an error.
				if (intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, fileName);
				else if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.FILENAME");
				// Errors from preloads are ignored; only the awaited regular load reports an ERROR
				// and frees the marker.
				if (!intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of recording a download into a file that is not current. SAVED fires
	 * autoplay and broadcasts DOWNLOADED whether or not the URI is pending, and it releases the
	 * job only when the URI is pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else broadcastDownloaded(fromUri, toPath);
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.KEY");
				// Errors and cancellations send no broadcast; a pending URI only gives back its
				// job count, which may trigger the save and stopForeground at zero.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeJobs--;
					if (activeJobs <= 0) {
						activeJobs = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeJobs--;
					if (activeJobs <= 0) {
						activeJobs = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
