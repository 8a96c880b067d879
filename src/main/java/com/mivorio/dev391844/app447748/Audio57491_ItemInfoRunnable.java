/*
 * Opens dialog 2 for an item without fetching anything: only its title and description are filled,
 * and artist, album, year and shoutcast are blanked. The refresh animation starts before
 * refreshList runs.
 */
package com.mivorio.dev391844.app447748;

final class Audio57491_ItemInfoRunnable implements Runnable {
	final Audio57491 activity;
	final AudioItem item;
	
	Audio57491_ItemInfoRunnable(Audio57491 audio57491, AudioItem audioitem)
	{
		this.activity = audio57491;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		this.activity.startRefreshAnimation();
		this.activity.trackTitle = item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		this.activity.refreshList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
