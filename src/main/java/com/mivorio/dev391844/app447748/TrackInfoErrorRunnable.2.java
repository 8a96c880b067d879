package com.mivorio.dev391844.app447748;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio57489 activity;

    TrackInfoErrorRunnable(final Audio57489 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }


}
