/*
 * Used when no track info is fetched. It closes dialog 3, drops infoTask, fills Audio542561's
 * track-info fields from the item with the other fields blank, resets the scroll offset, and shows
 * dialog 2.
 */
package com.brirenex.laguikon;

/**
 * Shows the track info dialog with only the item's own title and description, with no fetched
 * info.
 */
final class Audio542561EmptyTrackInfoRunnable implements Runnable {
	final Audio542561 outer;
	final AudioItem item;

	Audio542561EmptyTrackInfoRunnable(final Audio542561 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: progress, dialog 2: track info
		outer.removeDialog(3);
		outer.infoTask = null;
		// Prepared before the fields are filled, unlike the listener path; updateTrackInfoViews
		// below pushes the values into the views.
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Resets the stored scroll offset so a previous item's position is not reused.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
