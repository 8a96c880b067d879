package com.mivorio.dev391844.app447748;

final class TrackMetadataCallback implements MetadataTask.ItemCallback {
    private final AudioItem item;
    private final Audio57489 activity;

    TrackMetadataCallback(final Audio57489 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the HTML on the activity; any other code is ignored.
        switch (n) {
            case -1:
            case -3: {
                this.activity.lastBadHtml = lastBadHtml;
            }
        }
    }
}
