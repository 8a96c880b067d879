package com.mivorio.dev391844.app447748;

/**
 * Shows the info dialog with only the title and description, with no artist, album or year.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio57489 activity;

    ShowTrackInfoRunnable(final Audio57489 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.switchToDurationInfo();
        this.activity.showSeekTime();
        // The fields must be set before showDialog(2), because the dialog reads them when it is
        // built.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setPlayTime();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }


}
