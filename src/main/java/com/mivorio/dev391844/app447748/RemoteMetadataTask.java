package com.mivorio.dev391844.app447748;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class RemoteMetadataTask extends InfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that reads network URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
