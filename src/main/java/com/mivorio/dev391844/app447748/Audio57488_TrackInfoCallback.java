/*
 * Handles the result of a track-info lookup for the item: removes dialog 3, stops blinking, fills
 * the activity's fields from the item and the result, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev391844.app447748;

 final class Audio57488_TrackInfoCallback implements InfoCallback {
	    final Audio57488 audio;
	    final AudioItem item;
	 
	    Audio57488_TrackInfoCallback(Audio57488 audio , AudioItem item)
	    {
	      this.audio = audio;
	      this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo info)
	    {
	      this.audio.removeDialog(3);
	      this.audio.stopBlink();
	      this.audio.trackInfoTitle = this.item.title;
	      // The fields belong to the activity, so a null result clears artist, album and year
	      // instead of leaving the values from an earlier item.
	      if (info != null)
	      {
	        this.audio.trackInfoArtist = info.artist;
	        this.audio.trackInfoAlbum = info.album;
	        this.audio.trackInfoYear = info.year;
	      }
	      else
	      {
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear = "";
	      }
	      // Shoutcast is cleared in both cases, and the description always comes from the item.
	      this.audio.trackInfoShoutcast = "";
	      this.audio.trackInfoDescription = this.item.description;
	      this.audio.refreshTrackInfo();
	      this.audio.showingTrackInfo = true;
	      this.audio.showRefreshItem();
	      this.audio.showDialog(2);
	    }
	  }
