package com.mivorio.dev391844.app447748;

/**
 * Metadata callback for one audio item, which hands results back to the owning activity.
 */
final class Audio414863_MetadataCallback implements MetadataTask.ItemCallback {

    final Audio414863 activity;
    final AudioItem item;

    Audio414863_MetadataCallback(Audio414863 audio414863, AudioItem audioitem) {
		activity = audio414863;
		item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // For these two codes the stream URL is kept in lastBadStreamUrl. All other codes are ignored.
        switch(code) {
        	case MetadataTask.ERROR_NOT_A_NUMBER: 
            case MetadataTask.ERROR_VALUE_COUNT:
                activity.lastBadStreamUrl = url;
            	// fall through.
        
			default:
				return;
		}
    }
}
