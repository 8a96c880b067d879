package com.mivorio.dev391844.app447748;

/**
 * Shows the info dialog for the item once track info arrives.
 */
final class Audio57491$17 implements InfoCallback {
	final Audio57491 this$0;
	final AudioItem val$item;
	
	Audio57491$17(Audio57491 audio57491, AudioItem audioitem)
	{
		this.this$0 = audio57491;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The dialog with id 3 is removed before dialog 2 is shown with the new fields.
		this.this$0.removeDialog(3);
		this.this$0.stopBlinking();
		this.this$0.trackTitle = val$item.title;
		if (trackinfo != null)
		{
			this.this$0.trackArtist = trackinfo.artist;
			this.this$0.trackAlbum = trackinfo.album;
			this.this$0.trackYear = trackinfo.year;
		}
		else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.refreshList();
		this.this$0.showingTrackInfo = true;
		this.this$0.startRefreshAnimation();
		this.this$0.showDialog(2);
	}
}
