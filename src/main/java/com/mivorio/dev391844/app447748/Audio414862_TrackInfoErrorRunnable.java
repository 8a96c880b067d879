/*
 * Runs when track info can't be fetched: it closes dialog 3 and shows a long toast in place of
 * dialog 2.
 */
package com.mivorio.dev391844.app447748;

import android.widget.Toast;

final class Audio414862_TrackInfoErrorRunnable implements Runnable {

    final Audio414862 activity;

    Audio414862_TrackInfoErrorRunnable(Audio414862 audio414862) {
            activity = audio414862;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
