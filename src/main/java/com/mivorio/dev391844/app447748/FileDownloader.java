/*
 * Downloads one URL at a time to a file on the IntentService worker thread, and reports each stage
 * through local broadcasts that also carry the request's extras. onHandleIntent reads the request.
 * downloadToFile holds a Wi-Fi lock around FileFetcher.download, and a DownloadProgressListener
 * relays progress and tells the fetcher whether a cancel was asked for. Cancel requests are
 * handled on the main thread in onStartCommand, which sets the shared volatile flags that the
 * worker thread and the listener read.
 */
package com.mivorio.dev391844.app447748;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Actions of the local broadcasts this service sends; each one also carries the extras of the
	 * request that caused it.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev391844.app447748.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev391844.app447748.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev391844.app447748.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev391844.app447748.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev391844.app447748.FileDownloader.broadcast.CANCELLED";

	public static final String ACTION_CANCEL = "com.mivorio.dev391844.app447748.FileDownloader.action.CANCEL";

	/**
	 * Keys used both in requests and in replies; reply values such as the URI and path are put
	 * after the copied request extras, so they replace the request's values.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev391844.app447748.extra.FROM_URI";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev391844.app447748.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev391844.app447748.extra.ACCEPT_HEADER";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev391844.app447748.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev391844.app447748.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev391844.app447748.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev391844.app447748.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev391844.app447748.extra.TIMESTAMP";

	LocalBroadcastManager broadcastManager;
	DownloadProgressListener progressListener;
	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, hence volatile;
	 * together with timestamp it identifies the download that a cancel request must match.
	 */
	private volatile String downloadUri;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after the download returns so that the
	 * cancelled broadcast is sent instead of the downloaded one.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		if (this.progressListener != null)
			this.progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it only passes through the queue.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// The URI and timestamp go into fields before the download starts, so a cancel arriving
		// meanwhile can be matched against them.
		this.downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (this.downloadUri != null && toPath != null) {
			File file = this.downloadToFile(this.downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked before the file, so a cancelled download reports only
			// cancellation even if a file was returned.
			if (this.cancelled) {
				this.broadcastCancelled(this.downloadUri, intent);
				return;
			}
			// The file is null after an IOException, whose error was already broadcast; with
			// overwrite off and the file present, the existing file is reported as downloaded
			// without fetching.
			if (file != null)
				this.broadcastDownloaded(this.downloadUri, file.getAbsolutePath(), intent);
		} else
			this.broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while a download may be running, so a cancel takes effect
		// at once instead of waiting in the queue behind the download.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel counts as latest if either timestamp is 0 or it is no older than the
				// running request; e.g. with a running timestamp of 200, a cancel stamped 150 is
				// ignored, while 200 or 250 matches.
				boolean isLatest = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// Because && binds tighter than ||, a cancel without a URI stops whatever is
				// running; one with a URI must be non-empty, equal the current URI and be latest.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.downloadUri) && isLatest) {
					this.cancelled = true;
					if (this.progressListener != null)
						this.progressListener.cancelled = true;
					this.broadcastCancelled(this.downloadUri, intent);
					this.stopSelf();
				}
			}
		}
		// Cancel intents are still passed to super, which queues them for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadToFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File file = null;
		if (fromUri != null && toPath != null) {
			file = new File(toPath);
			// For a directory target the file name is guessed from the URL; if no name comes back,
			// IllegalArgumentException leaves onHandleIntent instead of an error broadcast.
			if (file.isDirectory()) {
				String name = URLUtil.guessFileName(fromUri, null, null);
				if (name != null)
					file = new File(file, name);
				else
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			if (overwrite || !file.exists()) {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees the lock.
						wifiLock.setReferenceCounted(false);
						try {
							// If acquiring is unsupported, the download goes on without the lock.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					this.broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
					// Kept in a field so cancel and onDestroy can flag it mid-download; it gets
					// its own copy of the request intent.
					this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
					FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
				} catch (IOException e) {
					// Returning null keeps onHandleIntent from sending a downloaded broadcast; the
					// error broadcast carries the exception message.
					file = null;
					e.printStackTrace();
					this.broadcastError(fromUri, e.getMessage(), originalIntent);
				} finally {
					// Released only if held, since acquiring may have failed.
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		return file;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	private final class DownloadProgressListener implements FileFetcher.ProgressCallback {
		/**
		 * Set from the main thread and read by the worker thread in onProgress.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		private Intent originalIntent;
		private String fromUri;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000;
			// 10,000,000 gives 500,000, so 2,097,152 is used; a total of 0 also gives 2 MiB.
			int newBufferSize = (int) (this.totalBytes * 0.05);
			return Math.max(newBufferSize, 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress is broadcast only until a cancel; the returned flag tells the fetcher
			// whether cancellation was requested.
			if (!this.cancelled)
				FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes,
						this.originalIntent);
			return this.cancelled;
		}
	}
}
