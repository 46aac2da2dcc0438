/*
 * A mutable record with public fields and no checks; empty() returns a new item with state NONE,
 * an empty filename, pinned false and progress 0.
 */
package com.brirenex.laguikon;

/*
    One entry of an audio cache map: the cached file's name, its state, whether the file is kept
    (pinned) and the saved playback position.
*/

public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public String filename = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
