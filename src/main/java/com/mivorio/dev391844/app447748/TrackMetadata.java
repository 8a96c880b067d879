package com.mivorio.dev391844.app447748;

/**
 * A live stream's status as its server's status page reports it. Not Parcelable: only the screens'
 * text built from it is kept.
 */
final class TrackMetadata {
    // The one "no stats" value; callers compare against it by reference.
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when unknown; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
