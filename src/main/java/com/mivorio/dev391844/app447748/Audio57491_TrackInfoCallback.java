/*
 * Handles a fetched TrackInfo for one AudioItem: it closes dialog 3, stops blinking, fills the
 * activity's track fields, refreshes the list, marks info as showing, starts the refresh animation
 * and opens dialog 2.
 */
package com.mivorio.dev391844.app447748;

final class Audio57491_TrackInfoCallback implements InfoCallback {
	final Audio57491 activity;
	final AudioItem item;
	
	Audio57491_TrackInfoCallback(Audio57491 audio57491, AudioItem audioitem)
	{
		this.activity = audio57491;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		this.activity.trackTitle = item.title;
		// A null info blanks the artist, album and year but still opens dialog 2.
		if (info != null)
		{
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		this.activity.refreshList();
		this.activity.showingTrackInfo = true;
		this.activity.startRefreshAnimation();
		this.activity.showDialog(2);
	}
}
