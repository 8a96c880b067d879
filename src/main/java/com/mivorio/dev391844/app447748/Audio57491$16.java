package com.mivorio.dev391844.app447748;

/**
 * Metadata callback for one item; passes results on to the activity.
 */
final class Audio57491$16 implements MetadataTask.ItemCallback {
	final Audio57491 this$0;
	final AudioItem val$item;
	
	Audio57491$16(Audio57491 audio57491, AudioItem audioitem)
	{
		this.this$0 = audio57491;
		val$item = audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this.this$0.showTrackInfo(val$item, trackmetadata);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the returned text; other errors are ignored.
		if (i == -3 || i == -1)
		{
			this.this$0.lastBadHtml = s;
		}
	}
}
