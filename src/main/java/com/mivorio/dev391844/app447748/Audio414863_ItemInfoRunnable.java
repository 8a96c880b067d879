/*
 * Fills the screen's track-info fields from the item alone, with empty strings for artist, album,
 * year and shoutcast, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev391844.app447748;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio414863_ItemInfoRunnable implements Runnable {

    final Audio414863 activity;
    final AudioItem item;

    Audio414863_ItemInfoRunnable(Audio414863 audio414863, AudioItem audioItem) {
		activity = audio414863;
		item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // These wrappers end the paused blink through stopBlinking and start the refresh
        // animation, both before the fields change.
        activity.stopTextBlink();
        activity.updateRefreshItem();
        activity.trackInfoTitle = item.title;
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
