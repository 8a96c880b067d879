package com.mivorio.dev391844.app447748;

final class TrackInfoCallback implements InfoCallback {
    private final AudioItem item;
    private final Audio57489 activity;

    TrackInfoCallback(final Audio57489 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown; both ids belong to the activity's dialog
        // set.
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
        // Shoutcast text is always cleared, since only artist, album and year come from the track
        // info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setPlayTime();
        this.activity.showingTrackInfo = true;
        this.activity.showSeekTime();
        this.activity.showDialog(2);
    }


}
