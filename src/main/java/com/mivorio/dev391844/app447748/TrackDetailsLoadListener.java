package com.mivorio.dev391844.app447748;

/**
 * Fills the track info fields from the fetched details, blanking artist, album and year when none
 * arrived, then shows dialog 2.
 */
final class TrackDetailsLoadListener implements InfoCallback {
    private final Audio57490 audio;
    private final AudioItem item;

    TrackDetailsLoadListener(Audio57490 audio57490, AudioItem audioitem) {
        this.audio = audio57490;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown so both are never on screen together.
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.trackTitle = this.item.title;
        if (trackinfo != null) {
            this.audio.trackArtist = trackinfo.artist;
            this.audio.trackAlbum = trackinfo.album;
            this.audio.trackYear = trackinfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.startRefreshAnimation();
        this.audio.showDialog(2);
    }
}
