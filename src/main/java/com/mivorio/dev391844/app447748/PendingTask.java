package com.mivorio.dev391844.app447748;

/**
 * Something that holds cache work in progress; AudioCacheService is one. Screens keep a reference
 * of this type and drop it when the service goes away.
 */
public interface PendingTask {

    /** Told of every state change of a cache entry, keyed by the entry's source URI. */
    interface Listener {
        void setState(String fromUri, CacheItem.CacheState state);
    }
}
