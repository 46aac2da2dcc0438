/*
 * Writes a fetched TrackInfo for one item into Audio542567's track-info fields and shows dialog 2.
 * It clears trackInfoTask and takes artist, album and year from the result, and the title and
 * description from the item. Shoutcast stays blank and the scroll offset is reset.
 */
package com.brirenex.laguikon;

final class Audio542567TrackInfoListener implements
		TrackInfoListener {

	final Audio542567 outer;
	final AudioItem item;


	Audio542567TrackInfoListener(final Audio542567 aThis, final AudioItem audioItem) {
		this.outer = aThis;
		this.item = audioItem;
	}

    @Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Without info, the artist, album and year fields become empty strings rather than null,
		// and the title and description come from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;

		// The flag is set before the outer calls and showDialog, so they see that track info is
		// showing.
		outer.showingTrackInfo = true;
		// pendingItem is cleared after the fields, the reverse of the empty runnable's order.
		outer.pendingItem = null;
		outer.showDialog(2);
	}

}
