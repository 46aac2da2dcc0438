/*
 * Runnable for Audio542574 that shows dialog 2 for an item without fetched track info, after
 * closing dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.brirenex.laguikon;

		final class Audio542574EmptyTrackInfoRunnable implements Runnable {
		final Audio542574 owner;
		final AudioItem item;
		
		Audio542574EmptyTrackInfoRunnable(final Audio542574 thisAudio, final AudioItem audioItem) {
			this.owner = thisAudio;
			this.item = audioItem;
		}
		@Override
		public final void run() {
			// Same result as a null TrackInfo: only title and description come from the item, all
			// other fields are emptied.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = ("");
			owner.trackInfoAlbum = ("");
			owner.trackInfoYear = ("");
			owner.trackInfoShoutcast = ("");
			owner.trackInfoDescription = item.description;
			// The scroll offset restarts at 0 for the new item.
			owner.trackInfoScrollY = 0;
			// Set before showDialog(2), as in Audio542574TrackInfoListener.
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	};
