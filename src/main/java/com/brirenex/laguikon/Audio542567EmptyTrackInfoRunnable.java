/*
 * Runnable that shows dialog 2 on Audio542567 for an item without fetched track info, after
 * closing dialog 3 and clearing trackInfoTask.
 */
package com.brirenex.laguikon;

final class Audio542567EmptyTrackInfoRunnable implements
		Runnable {

	final Audio542567 outer;
	final AudioItem item;


	Audio542567EmptyTrackInfoRunnable(final Audio542567 aThis, final AudioItem audioItem) {
		this.outer = aThis;
		this.item = audioItem;
	}

    @Override
	public final void run() {
		// This path fills only the item's own title and description. The other fields become empty
		// strings.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// Unlike the TrackInfoListener path, pendingItem is cleared here before the fields are filled.
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for this item.
		outer.trackInfoScrollY = 0;

		// showingTrackInfo is set before showDialog(2), in the same order as the listener path.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
