package com.mivorio.dev391844.app447748;

/**
 * Metadata callback for one audio item, which hands results back to the owning activity.
 */
final class Audio414863$16 implements MetadataTask.ItemCallback {

    final Audio414863 this$0;
    final AudioItem item;

    Audio414863$16(Audio414863 audio414863, AudioItem audioitem) {
		super();
		this$0 = audio414863;
		item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // For codes -3 and -1, the text is kept in lastBadHtml. All other codes are ignored.
        switch(i) {
        	case -3: 
            case -1:
                this$0.lastBadHtml = s;
            	// fall through.
        
			default:
				return;
		}
    }
}
