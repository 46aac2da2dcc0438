/*
 * Handles an item with no tag data. It closes dialog 3, clears infoTask and pendingItem, and opens
 * dialog 2 at scroll 0 with showingTrackInfo set.
 */
package com.brirenex.laguikon;

/**
 * Shows the track dialog with only the item's title and description.
 */
final class Audio542525EmptyTrackInfoRunnable implements Runnable {

	final Audio542525 activity;
    /**
     * The item given at construction, of which only title and description are read.
     */
    final AudioItem result;

    Audio542525EmptyTrackInfoRunnable(Audio542525 activity, AudioItem result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final  void run() {
        activity.removeDialog(3);

        // wipe out old header info
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = result.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = result.description;
        // Only the title and description come from the item; the other fields are left empty.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        // Opened only after every field and showingTrackInfo are set.
        activity.showDialog(2);
	}

}
