/*
 * Receives TrackInfo for an item and fills an Audio542522's track-info fields, then swaps dialog 3
 * for dialog 2.
 */
package com.brirenex.laguikon;

final class TrackInfoCallback implements TrackInfoListener {
	
	final AudioItem item;
	final Audio542522 audio;
	
	TrackInfoCallback(final Audio542522 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// Artist, album and year come from trackInfo when it is given; a null trackInfo leaves
		// them as empty strings, like the Shoutcast field.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);

	}
	
}
