package com.mivorio.dev391844.app447748;

/**
 * Shows track info using only the item's own title and description, with every fetched field
 * blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final Audio57490 audio;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio57490 audio57490, AudioItem audioitem) {
        this.audio = audio57490;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, matching TrackDetailsLoadListener.
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.startRefreshAnimation();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
