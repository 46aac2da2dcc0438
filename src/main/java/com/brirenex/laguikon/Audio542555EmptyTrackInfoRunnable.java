/*
 * Clears the owner's lookup state (metadataTask and pendingTrackInfoItem) and closes dialog 3,
 * then writes the trackInfo fields and opens dialog 2. Artist, album, year and shoutcast become
 * empty strings and the scroll offset becomes 0, so nothing from an earlier track remains.
 */
package com.brirenex.laguikon;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio542555EmptyTrackInfoRunnable implements java.lang.Runnable {
	
	final Audio542555 audio;
	
	final AudioItem item;

	Audio542555EmptyTrackInfoRunnable(Audio542555 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		// The dialog is refreshed before the fields are set, unlike Audio542555TrackInfoListener.
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
