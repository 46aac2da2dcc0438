package com.brirenex.laguikon;

/**
 * Shows track info built only from the item, with every lookup field empty; pendingItem is cleared
 * before the fields are filled here.
 */
final class AudioActivityItemRunnable implements Runnable {
    final Audio542581 audio;
    final AudioItem item;

    AudioActivityItemRunnable(Audio542581 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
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
}
