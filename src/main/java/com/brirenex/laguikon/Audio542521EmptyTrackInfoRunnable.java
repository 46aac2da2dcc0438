/*
 * Shows an item without tags. It closes dialog 3, clears trackInfoTask and gettingTrackInfoItem,
 * copies the item's title and description, blanks artist, album, year and shoutcast, and opens
 * dialog 2 at scroll 0.
 */
package com.brirenex.laguikon;

final class Audio542521EmptyTrackInfoRunnable implements Runnable {
    
    final Audio542521 audio; 
    
    Audio542521EmptyTrackInfoRunnable(Audio542521 web, AudioItem audioitem) {
        audio = web;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    /**
     * Declared last, yet assigned in the constructor just like audio.
     */
    final AudioItem item;
}
