/*
 * Writes a fetched TrackInfo for one item into Audio542574's track-info fields and shows dialog 2.
 * A null result leaves artist, album and year blank. Shoutcast is always blank, and the title and
 * description come from the item.
 */
package com.brirenex.laguikon;

		final class Audio542574TrackInfoListener implements TrackInfoListener {
		final Audio542574 owner;
		final AudioItem item;
		
		Audio542574TrackInfoListener(final Audio542574 thisAudio, final AudioItem audioItem) {
			this.owner = thisAudio;
			this.item = audioItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is closed before dialog 2 opens, so the two are never shown together.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// pendingItem is cleared after the fields are set, unlike in the empty runnable.
			owner.pendingItem = null;
			owner.showDialog(2);
		}
	};
