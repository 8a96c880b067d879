/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message on whichever
 * of three activity types it was built with. Each constructor sets exactly one field; run checks
 * audio first, then audio57490, and otherwise falls to audio57489.
 */
package com.mivorio.dev391844.app447748;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	Audio57486 audio;
    private Audio57490 audio57490;
    private Audio57489 audio57489;

	TrackInfoErrorRunnable(Audio57486 audio)
	{
		this.audio = audio;
	}

    TrackInfoErrorRunnable(Audio57490 audio57490) {
        this.audio57490 = audio57490;
    }

    TrackInfoErrorRunnable(final Audio57489 activity) {
        this.audio57489 = activity;
    }
	
	@Override
	public final void run()
	{
		if (audio != null) {
			runForAudio57486();
		} else if (audio57490 != null) {
			runForAudio57490();
		} else {
			runForAudio57489();
		}
	}

	private void runForAudio57486()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

    private void runForAudio57490() {
        this.audio57490.removeDialog(3);
        Toast.makeText(this.audio57490, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private void runForAudio57489() {
        this.audio57489.removeDialog(3);
        Toast.makeText(this.audio57489, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
