package com.mivorio.dev391844.app447748;

/**
 * Shows fetched metadata for one audio item and records failing HTML for the error codes shown.
 */
final class AudioItemLoadListener implements MetadataTask.ItemCallback {
    private final Audio57490 audio;
    private final AudioItem item;

    AudioItemLoadListener(Audio57490 audio57490, AudioItem audioitem) {
        this.audio = audio57490;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this.audio.showTrackInfo(this.item, trackmetadata);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the HTML; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = badHtml;
        }
    }
}
