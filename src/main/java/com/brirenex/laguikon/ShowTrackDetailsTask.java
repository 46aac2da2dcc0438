/*
 * Runnable that fills an Audio542522's track-info fields from the item's title and description
 * only, blanks the others, clears the pending-request state and swaps dialog 3 for dialog 2.
 */
package com.brirenex.laguikon;

final class ShowTrackDetailsTask implements Runnable {
	
	final AudioItem item;
	final Audio542522 audio;
	
	ShowTrackDetailsTask(final Audio542522 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
