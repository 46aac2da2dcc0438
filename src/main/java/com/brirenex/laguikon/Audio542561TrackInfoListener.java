/*
 * Handles the TrackInfoListener callback for one item on Audio542561. It clears infoTask, writes
 * the title, artist, album, year, Shoutcast and description fields, resets the scroll offset, sets
 * showingTrackInfo, drops pendingTrackInfoItem, and calls showDialog(2) last.
 */
package com.brirenex.laguikon;

/**
 * Fills the track info dialog for one item from fetched track info.
 */
final class Audio542561TrackInfoListener implements TrackInfoListener {
	final Audio542561 outer;
	final AudioItem item;

	Audio542561TrackInfoListener(final Audio542561 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: progress, dialog 2: track info
		outer.removeDialog(3);
		// Clears the previous item's values so none carry over.
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the title and description but blank artist,
		// album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Flag set before the dialog is prepared and shown.
		outer.showingTrackInfo = true;
		// pendingTrackInfoItem is cleared only after the fields are set, whereas the empty
		// runnable clears it before them.
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
