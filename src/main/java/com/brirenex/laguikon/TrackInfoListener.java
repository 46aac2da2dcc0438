/*
 * Callback for the TrackInfo produced once a background tag read completes.
 */
package com.brirenex.laguikon;

/** Receives the tags AssetInfoTask and FileInfoTask read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
