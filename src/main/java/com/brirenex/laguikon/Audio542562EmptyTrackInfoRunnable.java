/*
 * Runnable for Audio542562 that shows dialog 2 for an item with no fetched track info, clearing
 * trackInfoTask and pendingTrackItem first.
 */
package com.brirenex.laguikon;

final class Audio542562EmptyTrackInfoRunnable implements Runnable {

    final Audio542562 audio;
    final AudioItem item;

    Audio542562EmptyTrackInfoRunnable(Audio542562 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null track info result: only the item's own title and description are
        // shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // Apart from the title, the item's description is the only value not left blank.
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each shown item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
