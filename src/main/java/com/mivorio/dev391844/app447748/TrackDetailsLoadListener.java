/*
 * When track details arrive, closes dialog 3 and stops blinking, then copies the item's title and
 * description and the fetched artist, album and year into the Audio57490 track fields. The
 * shoutcast field is cleared, after which it refreshes the info, marks it as showing, starts the
 * refresh animation and opens dialog 2.
 */
package com.mivorio.dev391844.app447748;

final class TrackDetailsLoadListener implements InfoCallback {
    private final Audio57490 audio;
    private final AudioItem item;

    TrackDetailsLoadListener(Audio57490 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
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
