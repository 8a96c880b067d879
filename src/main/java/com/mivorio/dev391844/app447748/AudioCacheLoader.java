package com.mivorio.dev391844.app447748;

import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into an AudioCacheMap and registers it with AudioCacheService under the file
 * name, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    static final String EXTRA_FILENAME = "com.mivorio.dev391844.app447748.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev391844.app447748.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev391844.app447748.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache file of that name from the app's files; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead();
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = load(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Registered before the broadcast: AudioCacheService takes the map from the registry.
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(i);
    }
}
