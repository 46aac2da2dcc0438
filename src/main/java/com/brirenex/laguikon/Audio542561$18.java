package com.brirenex.laguikon;

/**
 * Shows the track info dialog with only the item's own title and description, with no fetched
 * info.
 */
final class Audio542561$18 implements Runnable {
	final Audio542561 outer;
	final AudioItem item;

	Audio542561$18(final Audio542561 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: progress, dialog 2: track info
		outer.removeDialog(3);
		Audio542561.clearTrackInfoFields(outer);
		// Prepared before the fields are filled, unlike the listener path; updateTrackInfoViews
		// below pushes the values into the views.
		Audio542561.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio542561.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
