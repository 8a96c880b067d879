package com.mivorio.dev391844.app447748;

/**
 * Metadata callback for one item; passes results on to the activity.
 */
final class Audio57491_MetadataCallback implements MetadataTask.ItemCallback {
	final Audio57491 activity;
	final AudioItem item;
	
	Audio57491_MetadataCallback(Audio57491 audio57491, AudioItem audioitem)
	{
		this.activity = audio57491;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only these two error codes keep the stream URL; other errors are ignored.
		if (code == MetadataTask.ERROR_NOT_A_NUMBER || code == MetadataTask.ERROR_VALUE_COUNT)
		{
			this.activity.lastBadStreamUrl = url;
		}
	}
}
