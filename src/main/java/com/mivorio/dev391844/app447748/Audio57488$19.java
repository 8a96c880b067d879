package com.mivorio.dev391844.app447748;

import android.widget.Toast;

 /**
  * Replaces the progress dialog with a long toast when track info cannot be fetched.
  */
 final class Audio57488$19 implements Runnable {
	    final Audio57488 audio;
	 
	    Audio57488$19(Audio57488 audio)
	    {
	      this.audio = audio;
	    }

	    @Override
	    public final void run()
	    {
	      this.audio.removeDialog(3);
	      // A duration of 1 equals Toast.LENGTH_LONG.
	      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	    }
	  }
