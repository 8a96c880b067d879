package com.mivorio.dev391844.app447748;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio414862$18 implements Runnable {

    final Audio414862 this$0;
    final AudioItem item;

    Audio414862$18(Audio414862 audio414862, AudioItem audioItem) {
		super();
		this$0 = audio414862;
		item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTextBlink();
        this$0.updateRefreshItem();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
