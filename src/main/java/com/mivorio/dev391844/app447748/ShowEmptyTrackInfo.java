/*
 * Fills an Audio57486's track-info fields with just the item's title and description, blanks the
 * remaining fields, refreshes the view, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev391844.app447748;

final class ShowEmptyTrackInfo implements Runnable
{
	Audio57486 audio;
	AudioItem item;

	ShowEmptyTrackInfo(Audio57486 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetBlink();
		audio.showRefreshAction();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
