/*
 * Fills either an Audio57489 or an Audio57490 with an item's title and description, clears the
 * artist, album, year and shoutcast fields, and opens dialog 2 after removing dialog 3. The
 * constructor that was used fixes the target, and run picks the branch from whether activity is
 * set.
 */
package com.mivorio.dev391844.app447748;

final class ShowTrackInfoRunnable implements Runnable {
    /**
     * Set only by the first constructor, so it stays null when the Audio57489 constructor is used.
     */
    private Audio57490 audio;
    private final AudioItem item;
    private Audio57489 activity;

    ShowTrackInfoRunnable(Audio57490 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    ShowTrackInfoRunnable(final Audio57489 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the second constructor sets activity, so this picks the target.
        if (this.activity != null) {
            runForAudio57489();
        } else {
            runForAudio57490();
        }
    }

    private void runForAudio57490() {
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
        // The flag is set before showDialog(2) opens the dialog with the fields just filled.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    private void runForAudio57489() {
        this.activity.removeDialog(3);
        this.activity.switchToDurationInfo();
        this.activity.showSeekTime();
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
