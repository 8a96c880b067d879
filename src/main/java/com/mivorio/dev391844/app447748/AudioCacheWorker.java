package com.mivorio.dev391844.app447748;

import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache workers (loader, saver, updater): requests run one at a time on a worker
 * thread and each is answered by a local broadcast.
 */
abstract class AudioCacheWorker extends IntentService {

    LocalBroadcastManager broadcastManager;
    /** Set when the service is destroyed; a request that has not begun then ends as CANCELLED. */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
