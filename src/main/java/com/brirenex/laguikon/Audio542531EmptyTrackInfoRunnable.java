/*
 * Handles an item with no tag data in Audio542531. It clears trackInfoTask and trackInfoItem first
 * and resets the scroll before dialog 2 opens.
 */
package com.brirenex.laguikon;

/**
 * Shows dialog 2 with only the item's own title and description, clearing artist, album and year
 * first.
 */
final class Audio542531EmptyTrackInfoRunnable implements Runnable {
    final Audio542531 audio;
    final AudioItem item;

    Audio542531EmptyTrackInfoRunnable(final Audio542531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Both references are dropped before the fields change, while the listener path clears
        // trackInfoItem last.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Cleared so the dialog does not show fields left over from an earlier track.
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each item opens at the top of the dialog.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
