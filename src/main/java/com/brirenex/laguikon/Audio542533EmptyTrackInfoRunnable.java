/*
 * Runnable that shows the Audio542533 info dialog built from the item alone. It closes progress
 * dialog 3, clears infoTask and pendingTrackItem, and copies the title and description. Artist,
 * album, year and stream text are blanked before dialog 2 opens at the top.
 */
package com.brirenex.laguikon;

final class Audio542533EmptyTrackInfoRunnable implements Runnable {
    final Audio542533 audio;
    final AudioItem item;

    Audio542533EmptyTrackInfoRunnable(Audio542533 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
