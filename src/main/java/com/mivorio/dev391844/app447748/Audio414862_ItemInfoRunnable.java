/*
 * Fills the owning screen's track-info fields from the item alone, with empty strings for artist,
 * album, year and shoutcast, then closes dialog 3 and shows dialog 2 with the info flag set.
 */
package com.mivorio.dev391844.app447748;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio414862_ItemInfoRunnable implements Runnable {

    final Audio414862 activity;
    final AudioItem item;

    Audio414862_ItemInfoRunnable(Audio414862 audio414862, AudioItem audioItem) {
		activity = audio414862;
		item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTextBlink();
        activity.updateRefreshItem();
        activity.trackInfoTitle = item.title;
        // Empty strings rather than nulls clear what an earlier lookup left, so no field from
        // another track shows.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
