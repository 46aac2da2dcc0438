/*
 * Opens dialog 2 for an item that has no tag data. Dialog 3 is closed, trackInfoTask and
 * pendingTrackInfoItem are cleared, the item supplies title and description, and artist, album,
 * year and shoutcast are blanked.
 */
package com.brirenex.laguikon;

final class Audio542524EmptyTrackInfoRunnable
implements Runnable {

    final Audio542524 audio;
    final AudioItem item$metaResultListener;

    Audio542524EmptyTrackInfoRunnable(Audio542524 audioplayer, AudioItem audioitem) {
        this.audio = audioplayer;
        item$metaResultListener = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Fills in only the item's own title and description, leaving every other field empty.
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item$metaResultListener.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item$metaResultListener.description;
        // The scroll is reset so the new item starts at the top, and showingTrackInfo is set
        // before showDialog(2).
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
