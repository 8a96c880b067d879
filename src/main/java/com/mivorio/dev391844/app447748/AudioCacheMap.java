package com.mivorio.dev391844.app447748;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by source URI. The main thread, AsyncTasks and the worker
 * services all reach a map, so every access takes its lock; listeners are called outside it.
 */
public class AudioCacheMap {

    /** Shared placeholder; AudioCacheService replaces it before writing anything. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** Kept for AudioCacheService, which installs it; no code path of the map deletes files. */
    volatile DeleteListener deleteListener;
    /**
     * Told of every change to an entry, with the entry's state. AudioCacheService uses it to mark
     * the cache as changed, so only changes that reach it are saved by a later saveIfChanged.
     */
    volatile PendingTask.Listener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Takes over the other map's entries; on a clash the other map's entry wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copies.put(entry.getKey(), entry.getValue().copy());
        return copies;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Creates the entry when the key is new. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        changed(key, state);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Stores the playback position to resume from. */
    void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    /** Sets whether the downloaded file is kept, read as CacheItem.pinned. */
    void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            item.pinned = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    private void changed(String key, CacheItem.CacheState state) {
        PendingTask.Listener listener = statusListener;
        if (listener != null) listener.setState(key, state);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** The path stored for a URI, or for an entry's CacheItem.fileName; "" when there is none. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null && key != null && key.length() > 0) {
            for (CacheItem candidate : items.values()) {
                if (key.equals(candidate.fileName)) {
                    item = candidate;
                    break;
                }
            }
        }
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path != null ? path : "";
        item.fileName = new File(item.path).getName();
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The app's own cache folder on external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev391844.app447748/cache/audio").getPath();
    }

    /** A file in the cache folder for the URI; the hash keeps equal names from different URIs apart. */
    String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    void writeTo(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("state", item.state.name());
                value.put("pinned", item.pinned);
                value.put("path", item.path);
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject value = json.getJSONObject(key);
                    CacheItem item = item(key);
                    item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                    item.pinned = value.getBoolean("pinned");
                    item.path = value.getString("path");
                    item.fileName = new File(item.path).getName();
                    item.progress = value.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
