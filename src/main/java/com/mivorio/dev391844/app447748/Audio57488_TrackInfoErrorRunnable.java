/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev391844.app447748;

import android.widget.Toast;

 final class Audio57488_TrackInfoErrorRunnable implements Runnable {
	    final Audio57488 audio;
	 
	    Audio57488_TrackInfoErrorRunnable(Audio57488 audio)
	    {
	      this.audio = audio;
	    }

	    @Override
	    public final void run()
	    {
	      this.audio.removeDialog(3);
	      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	  }
