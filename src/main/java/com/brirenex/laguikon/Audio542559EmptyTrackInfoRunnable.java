/*
 * Builds the info dialog for one AudioItem from the item's title and description alone, after
 * closing dialog 3 and ending any track lookup on the activity.
 */
package com.brirenex.laguikon;

final class Audio542559EmptyTrackInfoRunnable implements Runnable {
    final com.brirenex.laguikon.Audio542559 audio;
    final com.brirenex.laguikon.AudioItem item;

    Audio542559EmptyTrackInfoRunnable(com.brirenex.laguikon.Audio542559 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the title and description, the same way a null result does in
        // the track-info listener.
        this.audio.removeDialog(3);
        com.brirenex.laguikon.Audio542559.stopTrackLookup(this.audio);
        // Here the lookup is cleared before the fields are filled, whereas the TrackInfoListener
        // path clears it only after prepareInfoDialog.
        com.brirenex.laguikon.Audio542559.clearTrackLookup(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.description;
        // Runs after every info field is assigned, so it sees this item's values.
        com.brirenex.laguikon.Audio542559.prepareInfoDialog(this.audio);
        this.audio.infoDialogPending = true;
        this.audio.showDialog(2);
    }

}
