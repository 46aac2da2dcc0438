/*
 * Runs as a Runnable that shows the Audio542532 info dialog built from the item alone. It closes
 * progress dialog 3, clears the screen's info task and pending item, and blanks artist, album,
 * year and stream text.
 */
package com.brirenex.laguikon;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio542532EmptyTrackInfoRunnable implements Runnable {
	final Audio542532 outer;
	final AudioItem item;

	Audio542532EmptyTrackInfoRunnable(final Audio542532 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		// Unlike the lookup listener, this clears pendingItem before the fields are filled.
		outer.removeDialog(3);

		outer.infoTask = null;

		outer.pendingItem = null;

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;

		// A zero offset makes dialog 2 open at the top instead of at the previous track's saved
		// scroll position.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
