/*
 * Runs when track info can't be fetched: it closes dialog 3 and shows a long toast instead of
 * dialog 2.
 */
package com.mivorio.dev391844.app447748;

import android.widget.Toast;

final class Audio57491_TrackInfoErrorRunnable implements Runnable {
	final Audio57491 activity;

	Audio57491_TrackInfoErrorRunnable(Audio57491 audio57491)
	{
		this.activity = audio57491;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
