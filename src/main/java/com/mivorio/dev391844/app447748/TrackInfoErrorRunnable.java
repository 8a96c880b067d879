package com.mivorio.dev391844.app447748;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	Audio57486 audio;

	TrackInfoErrorRunnable(Audio57486 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * Removes dialog 3 and shows a long toast in its place.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
