/*
 * Passes MetadataTask results to either an Audio57486 or an Audio57489, depending on the
 * constructor used. onMetadata hands the item and metadata to the target's showTrackInfo. onError
 * only records the URL as lastBadStreamUrl for the two codes named in the switch, and other codes
 * change nothing.
 */
package com.mivorio.dev391844.app447748;

final class TrackMetadataCallback implements MetadataTask.ItemCallback
{
	Audio57486 audio;
	AudioItem item;
    private Audio57489 activity;

	TrackMetadataCallback(Audio57486 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    TrackMetadataCallback(final Audio57489 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Only the Audio57489 constructor sets activity, so a null value means audio was set and
		// the Audio57486 path is taken.
		if (activity != null) {
			onMetadataForAudio57489(metadata);
			return;
		}
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		if (activity != null) {
			onErrorForAudio57489(url, code);
			return;
		}
		// only the codes ERROR_NOT_A_NUMBER and ERROR_VALUE_COUNT keep the stream URL
		switch (code)
		{
		case MetadataTask.ERROR_NOT_A_NUMBER:
		case MetadataTask.ERROR_VALUE_COUNT:
			audio.lastBadStreamUrl = url;
			break;
		default:
			break;
		}
	}

    private void onMetadataForAudio57489(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    private void onErrorForAudio57489(final String url, final int code) {
        // Only codes ERROR_VALUE_COUNT and ERROR_NOT_A_NUMBER keep the stream URL on the activity;
        // any other code is ignored.
        switch (code) {
            case MetadataTask.ERROR_VALUE_COUNT:
            case MetadataTask.ERROR_NOT_A_NUMBER: {
                this.activity.lastBadStreamUrl = url;
            }
        }
    }
}
