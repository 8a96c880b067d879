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
		if (activity != null) {
			onMetadataForAudio57489(metadata);
			return;
		}
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int pass)
	{
		if (activity != null) {
			onErrorForAudio57489(html, pass);
			return;
		}
		// only the codes -3 and -1 keep the response text
		switch (pass)
		{
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		case 0:
		case 1:
		default:
			break;
		}
	}

    private void onMetadataForAudio57489(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    private void onErrorForAudio57489(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the HTML on the activity; any other code is ignored.
        switch (n) {
            case -1:
            case -3: {
                this.activity.lastBadHtml = lastBadHtml;
            }
        }
    }
}
