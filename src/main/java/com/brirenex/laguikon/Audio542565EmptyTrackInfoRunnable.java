/*
 * Runnable for Audio542565 used when no track info comes back. It closes dialog 3, clears
 * trackInfoTask and pendingTrackInfo, fills the title and description from the item with every
 * other field blank, and shows dialog 2.
 */
package com.brirenex.laguikon;

final class Audio542565EmptyTrackInfoRunnable implements Runnable {
    final Audio542565 outer;
    final AudioItem item;

    Audio542565EmptyTrackInfoRunnable(final Audio542565 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the title and description, with the other fields empty. The notification area
        // is updated here before the fields are set, unlike the TrackInfoListener path.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resets the scroll offset so the dialog does not reuse the previous item's position.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
