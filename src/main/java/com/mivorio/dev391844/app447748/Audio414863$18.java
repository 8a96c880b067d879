package com.mivorio.dev391844.app447748;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio414863$18 implements Runnable {

    final Audio414863 this$0;
    final AudioItem item;

    Audio414863$18(Audio414863 audio414863, AudioItem audioItem) {
		super();
		this$0 = audio414863;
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
