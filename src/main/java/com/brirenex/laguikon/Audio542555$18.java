package com.brirenex.laguikon;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio542555$18 implements java.lang.Runnable {
	
	final Audio542555 audio;
	
	final AudioItem item;

	Audio542555$18(Audio542555 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio542555.resetTrackInfo(this.audio);
		// The dialog is refreshed before the fields are set, unlike Audio542555$17.
		Audio542555.refreshTrackInfoDialog(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio542555.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
