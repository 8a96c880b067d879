package com.mivorio.dev391844.app447748;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio57491$18 implements Runnable {
	final Audio57491 this$0;
	final AudioItem val$item;
	
	Audio57491$18(Audio57491 audio57491, AudioItem audioitem)
	{
		this.this$0 = audio57491;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.stopBlinking();
		this.this$0.startRefreshAnimation();
		this.this$0.trackTitle = val$item.title;
		// The other fields are cleared so values from the previous track are not shown.
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.refreshList();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
