/*
 * Shows dialog 2 on the Audio542580 host with only the item's title and description. It blanks
 * artist, album, year and Shoutcast text, and clears infoTask and pendingInfoItem before the
 * dialog opens.
 */
package com.brirenex.laguikon;

final class Audio542580EmptyTrackInfoRunnable implements Runnable {
    final Audio542580 audio;
    final AudioItem item;

    Audio542580EmptyTrackInfoRunnable(Audio542580 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset starts at 0 for each item shown.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
