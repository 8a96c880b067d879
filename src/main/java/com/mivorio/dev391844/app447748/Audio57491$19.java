package com.mivorio.dev391844.app447748;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio57491$19 implements Runnable {
	final Audio57491 this$0;

	Audio57491$19(Audio57491 audio57491)
	{
		this.this$0 = audio57491;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
