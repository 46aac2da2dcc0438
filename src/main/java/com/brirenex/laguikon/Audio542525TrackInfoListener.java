/*
 * Runs once the tag lookup for one item ends, whether or not a result came back, and moves the
 * activity from dialog 3 to dialog 2.
 */
package com.brirenex.laguikon;

/**
 * Callback for track info - fills the Track Info fields from the item and the
 * received info, then shows the track dialog.
*/
final class Audio542525TrackInfoListener implements TrackInfoListener {

	final Audio542525 activity;
    final AudioItem result;

    Audio542525TrackInfoListener(Audio542525 activity, AudioItem result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the wait dialog; it is removed before the track dialog (2) is shown.
        activity.removeDialog(3);

        // wipe out old header info
        activity.infoTask = null;
        activity.trackInfoTitle = result.title;
        // A null result blanks artist, album and year, so no values from an earlier track show up.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blanked, because tag data carries no shoutcast text.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = result.description;
        // Each item opens at the top of the dialog.
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set here, and pendingItem is cleared only after it, just before
        // dialog 2 opens.
        activity.showingTrackInfo = true;

        // show header info views
        activity.pendingItem = null;
        // The fields are all set before showDialog, because the dialog reads them.
        activity.showDialog(2);
	}

}
