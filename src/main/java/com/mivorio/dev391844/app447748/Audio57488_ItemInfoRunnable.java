/*
 * Fills the activity's track-info fields from the item alone, using its title and description and
 * clearing artist, album, year and shoutcast, then refreshes the view, marks track info as showing
 * and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev391844.app447748;

 final class Audio57488_ItemInfoRunnable implements Runnable {
	    final Audio57488 audio;
	    final AudioItem item;
	 
	    Audio57488_ItemInfoRunnable(Audio57488 audio , AudioItem item)
	    {
	      this.audio = audio;
	      this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	      this.audio.removeDialog(3);
	      this.audio.stopBlink();
	      this.audio.showRefreshItem();
	      this.audio.trackInfoTitle = this.item.title;
	      this.audio.trackInfoArtist = "";
	      this.audio.trackInfoAlbum = "";
	      this.audio.trackInfoYear = "";
	      this.audio.trackInfoShoutcast = "";
	      this.audio.trackInfoDescription = this.item.description;
	      this.audio.refreshTrackInfo();
	      this.audio.showingTrackInfo = true;
	      this.audio.showDialog(2);
	    }
	  }
