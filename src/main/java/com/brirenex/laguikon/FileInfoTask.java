/*
 * doInBackground reads only the first path with TrackInfo.read, and onPostExecute passes whatever
 * that returns to the listener unchanged.
 */
package com.brirenex.laguikon;

/** Reads the tags of a file track (a path or url) in the background and hands them to its listener. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        return TrackInfo.read(paths[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
