/*
 * Reads TrackInfo from the first asset descriptor in doInBackground. onPostExecute hands the
 * result, unchanged, to the listener given at construction.
 */
package com.brirenex.laguikon;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track in the background and hands them to its listener. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read, and any further descriptors are ignored.
        return TrackInfo.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
