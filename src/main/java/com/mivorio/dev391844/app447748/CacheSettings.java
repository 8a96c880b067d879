package com.mivorio.dev391844.app447748;

import android.os.Environment;

/**
 * Switches of the audio cache. They are static so that background tasks, which have no Context,
 * can read them.
 */
public final class CacheSettings {

    /** Keep downloaded files and play them from the cache. */
    static volatile boolean cachingEnabled = true;
    /** Download queued items again when a screen finds them still queued. */
    static volatile boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is there only while that storage is mounted. */
    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
