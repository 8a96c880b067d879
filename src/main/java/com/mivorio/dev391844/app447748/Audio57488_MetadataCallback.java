/*
 * Passes fetched metadata for the item to the activity's showTrackInfo, and after a failed fetch
 * records the failing URL on the activity for two error codes only.
 */
package com.mivorio.dev391844.app447748;

 final class Audio57488_MetadataCallback implements MetadataTask.ItemCallback {
	    final Audio57488 audio;
	    final AudioItem item;
	 
	    Audio57488_MetadataCallback(Audio57488 audio , AudioItem item)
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
	    public final void onError(String url, int errorCode)
	    {
	      // Only ERROR_NOT_A_NUMBER and ERROR_VALUE_COUNT keep the stream URL on the activity; all
	      // other codes are ignored.
	      switch (errorCode)
	      {
	      // Default runs only when no case label matches, so the two codes below still reach the
	      // assignment even though it is listed first.
	      default:
	        return;
	      case MetadataTask.ERROR_NOT_A_NUMBER:
	      case MetadataTask.ERROR_VALUE_COUNT:
	        this.audio.lastBadStreamUrl = url;
	      }
	    }
	  }
