/*
 * Receives a TrackInfo for the item fixed at construction and copies it into the owning
 * Audio542555's trackInfo fields. metadataTask is cleared first. pendingTrackInfoItem is cleared
 * only after all fields and the showing flag are written, just before showDialog(2).
 */
package com.brirenex.laguikon;

/**
 * Shows the track info dialog for one item once its info has been looked up.
 */
final class Audio542555TrackInfoListener implements TrackInfoListener {
	
	final Audio542555 audio;
	
	final AudioItem item;

	Audio542555TrackInfoListener(Audio542555 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is always empty here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The description opens at the top rather than at an earlier track's scroll offset.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
