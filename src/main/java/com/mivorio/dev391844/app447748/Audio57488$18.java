package com.mivorio.dev391844.app447748;

 /**
  * Shows the info dialog with only the item's own title and description, clearing every fetched
  * field.
  */
 final class Audio57488$18 implements Runnable {
	    final Audio57488 audio;
	    final AudioItem item;
	 
	    Audio57488$18(Audio57488 audio , AudioItem item)
	    {
	      this.audio = audio;
	      this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	      this.audio.removeDialog(3);
	      Audio57488.access$5300(this.audio);
	      Audio57488.access$5500(this.audio);
	      this.audio.trackInfoTitle = this.item.title;
	      this.audio.trackInfoArtist = "";
	      this.audio.trackInfoAlbum = "";
	      this.audio.trackInfoYear = "";
	      this.audio.trackInfoShoutcast = "";
	      this.audio.trackInfoDescription = this.item.description;
	      Audio57488.access$5100(this.audio);
	      this.audio.showingTrackInfo = true;
	      this.audio.showDialog(2);
	    }
	  }
