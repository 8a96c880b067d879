package com.mivorio.dev391844.app447748;

final class TrackMetadataCallback implements MetadataTask.ItemCallback
{
	Audio57486 audio;
	AudioItem item;

	TrackMetadataCallback(Audio57486 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int pass)
	{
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
}
