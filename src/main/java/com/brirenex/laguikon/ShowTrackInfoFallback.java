/*
 * Replaces any pending track-info lookup with what the item itself holds. It closes dialog 3,
 * clears the owner's task and pending item, fills the info fields from the item's title and
 * description with the rest blank, and shows dialog 2.
 */
package com.brirenex.laguikon;

final class ShowTrackInfoFallback implements Runnable {
	
	final Audio542573 owner;
	final AudioItem item;

	ShowTrackInfoFallback(Audio542573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
