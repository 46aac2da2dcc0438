package com.brirenex.laguikon;

/**
 * Shows dialog 2 with only the item's own title and description, clearing artist, album and year
 * first.
 */
final class Audio542531$18 implements Runnable {
    final Audio542531 audio;
    final AudioItem item;

    Audio542531$18(final Audio542531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio542531.access$5300(audio);
        Audio542531.access$5500(audio);
        audio.trackInfoTitle = item.title;
        // Cleared so the dialog does not show fields left over from an earlier track.
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio542531.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
