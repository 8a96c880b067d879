/*
 * Handles a fetched TrackInfo for one AudioItem: it closes dialog 3, ends the paused blink, fills
 * the trackInfo fields that getTrackInfo returns, refreshes, spins the refresh item and opens
 * dialog 2.
 */
package com.mivorio.dev391844.app447748;

final class Audio414863_TrackInfoCallback implements InfoCallback {

    final Audio414863 activity;
    final AudioItem item;

    Audio414863_TrackInfoCallback(Audio414863 audio414863, AudioItem audioItem) {
		activity = audio414863;
		item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopTextBlink();
        activity.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with a blank artist, album and year beside the item's
        // title and description; shoutcast is blank on both paths.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        // updateRefreshItem runs after the refresh here; Audio414863_ItemInfoRunnable runs it before refreshing.
        activity.updateRefreshItem();
        activity.showDialog(2);
    }
}
