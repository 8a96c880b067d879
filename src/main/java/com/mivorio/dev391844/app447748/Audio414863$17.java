package com.mivorio.dev391844.app447748;

/**
 * Shows the track info dialog for an item. Missing track info is shown as blank fields, not nulls.
 */
final class Audio414863$17 implements InfoCallback {

    final Audio414863 this$0;
    final AudioItem item;

    Audio414863$17(Audio414863 audio414863, AudioItem audioItem) {
		super();
		this$0 = audio414863;
		item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 before dialog 2 is shown, so the two are never displayed together.
        this$0.removeDialog(3);
        this$0.stopTextBlink();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when track info is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        // updateRefreshItem runs after the refresh here; the $18 runnable runs it before refreshing.
        this$0.updateRefreshItem();
        this$0.showDialog(2);
    }
}
