package com.mivorio.dev391844.app447748;

/**
 * Receives the tags AssetInfoTask or RemoteMetadataTask read, on the main thread; null when the
 * file could not be read or has none of the tags.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
