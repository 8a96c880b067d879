package com.mivorio.dev391844.app447748;

/**
 * One entry of an audio cache: the state of a source URI, whether its downloaded file is kept, where
 * that file is and the playback position saved for it. AudioCacheMap hands out copies, so reading
 * the fields needs no lock.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** Set once the file is downloaded and kept for playback from the cache. */
    public boolean pinned;
    /** Name of the cached file; AudioCacheService.getFilePath turns it back into the full path. */
    public String fileName = "";
    String path = "";
    int progress;

    /** A stand-in for a URI the cache does not know. */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
