package com.mivorio.dev391844.app447748;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. So far only what the playlist managers call: the playback
 * service issue fills in the rest.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, or null; set in onCreate and cleared in onDestroy. */
    static volatile AudioService instance;

    /** A playlist manager loaded a saved playlist (called on the manager's worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Nothing waits for a playlist yet: the playback service issue hands it to a pending play
        // request of the live instance here.
    }

    /** A playlist manager expanded the given source playlist (called on its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        // No effect needed: the screens hand the expanded playlist to the service themselves.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
