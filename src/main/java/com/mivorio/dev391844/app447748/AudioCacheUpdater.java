package com.mivorio.dev391844.app447748;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * entry KEY gets PATH, is marked downloaded and the file is saved. The SAVED, CANCELLED or ERROR
 * broadcast carries all of the request's extras, so AUTOPLAY and AUTOPLAY_INTENT go back too.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev391844.app447748.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev391844.app447748.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev391844.app447748.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev391844.app447748.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev391844.app447748.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // A registered map is the one in use; otherwise the file is read, or started anew.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }
}
