package com.mivorio.dev391844.app447748;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that track info could not be loaded.
 */
final class Audio414863$19 implements Runnable {

    final Audio414863 this$0;

    Audio414863$19(Audio414863 audio414863) {
            super();
            this$0 = audio414863;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, (int)R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
