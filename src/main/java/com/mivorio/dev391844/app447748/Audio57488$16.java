package com.mivorio.dev391844.app447748;

 /**
  * Passes fetched metadata back to the activity for this item.
  */
 final class Audio57488$16 implements MetadataTask.ItemCallback {
	    final Audio57488 audio;
	    final AudioItem item;
	 
	    Audio57488$16(Audio57488 audio , AudioItem item)
	    {
	      this.audio = audio;
	      this.item = item;
	    }

	    @Override
	    public final void onMetadata(TrackMetadata metadata)
	    {
	      this.audio.showTrackInfo(this.item, metadata);
	    }
	    
	    @Override
	    public final void onError(String html, int errorCode)
	    {
	      // Only error codes -3 and -1 keep the returned HTML on the activity; all other codes are
	      // ignored.
	      switch (errorCode)
	      {
	      default:
	        return;
	      case -3:
	      case -1:
	        this.audio.lastBadHtml = html;
	      }
	    }
	  }
