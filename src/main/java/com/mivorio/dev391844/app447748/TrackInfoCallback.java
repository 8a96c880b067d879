package com.mivorio.dev391844.app447748;

final class TrackInfoCallback implements InfoCallback
{
	Audio57486 audio;
	AudioItem item;

	TrackInfoCallback(Audio57486 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * A null trackInfo still opens dialog 2, with the title and description of the item and blank
	 * artist, album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetBlink();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Views refresh only after every field is assigned, so no stale values from resetTrackInfo
		// show.
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showRefreshAction();
		audio.showDialog(2);
	}
}
