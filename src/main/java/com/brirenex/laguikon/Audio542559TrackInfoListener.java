/*
 * Turns a finished track lookup into the info dialog. It closes dialog 3 and stops the lookup. It
 * copies the item's title and description, plus any artist, album and year from the result, then
 * prepares the dialog and shows dialog 2. Comment is always blank here, and a null result gives
 * the same field values as Audio542559EmptyTrackInfoRunnable.
 */
package com.brirenex.laguikon;

final class Audio542559TrackInfoListener implements TrackInfoListener {
    final com.brirenex.laguikon.Audio542559 audio;
    final com.brirenex.laguikon.AudioItem item;

    Audio542559TrackInfoListener(com.brirenex.laguikon.Audio542559 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 is shown, and lookup state is cleared each time a
        // result arrives.
        this.audio.removeDialog(3);
        com.brirenex.laguikon.Audio542559.stopTrackLookup(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoYear = info.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.description;
        com.brirenex.laguikon.Audio542559.prepareInfoDialog(this.audio);
        // The flag is set before showDialog(2) so that the dialog setup can see that fresh info is
        // waiting.
        this.audio.infoDialogPending = true;
        // Clearing happens after prepareInfoDialog and the pending flag, but before the dialog is
        // shown.
        com.brirenex.laguikon.Audio542559.clearTrackLookup(this.audio);
        this.audio.showDialog(2);
    }

}
