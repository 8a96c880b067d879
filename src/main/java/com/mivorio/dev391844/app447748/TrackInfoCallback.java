/*
 * Receives track info and writes it into the track-info fields of the screen it was built for,
 * then shows dialog 2 after removing dialog 3. Only the Audio57489 constructor sets activity, so a
 * non-null activity selects that path and otherwise audio is used. A null TrackInfo blanks artist,
 * album and year; the title and description always come from item. The Audio57486 path resets the
 * blink and refreshes the track info, while the Audio57489 path switches to duration info and
 * updates the play and seek time instead.
 */
package com.mivorio.dev391844.app447748;

final class TrackInfoCallback implements InfoCallback
{
	Audio57486 audio;
	AudioItem item;
    private Audio57489 activity;

	TrackInfoCallback(Audio57486 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    TrackInfoCallback(final Audio57489 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// With the Audio57486 constructor activity stays null, and with the Audio57489 one audio
		// stays null, so the branch taken always matches the field that was set.
		if (activity != null) {
			onTrackInfoForAudio57489(trackInfo);
		} else {
			onTrackInfoForAudio57486(trackInfo);
		}
	}

	private void onTrackInfoForAudio57486(TrackInfo trackInfo)
	{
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
		// Views refresh only after every field is assigned, so no stale values from resetBlink
		// show.
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showRefreshAction();
		audio.showDialog(2);
	}

    private void onTrackInfoForAudio57489(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.switchToDurationInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setPlayTime();
        this.activity.showingTrackInfo = true;
        this.activity.showSeekTime();
        this.activity.showDialog(2);
    }
}
