package com.mivorio.dev391844.app447748;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio57490 audio;

    TrackInfoErrorRunnable(Audio57490 audio57490) {
        this.audio = audio57490;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
