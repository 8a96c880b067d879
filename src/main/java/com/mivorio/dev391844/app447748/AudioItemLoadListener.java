package com.mivorio.dev391844.app447748;

/**
 * Shows fetched metadata for one audio item and remembers the stream URL for the error codes below.
 */
final class AudioItemLoadListener implements MetadataTask.ItemCallback {
    private final Audio57490 audio;
    private final AudioItem item;

    AudioItemLoadListener(Audio57490 audio57490, AudioItem audioitem) {
        this.audio = audio57490;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the stream URL; other errors are ignored.
        if (errorCode == MetadataTask.ERROR_NOT_A_NUMBER || errorCode == MetadataTask.ERROR_VALUE_COUNT) {
            this.audio.lastBadStreamUrl = url;
        }
    }
}
