package com.brirenex.laguikon;

final class TrackInfoReceiver implements TrackInfoCallback {
	
	final Audio542573 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio542573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 and clears the loading state before the fields are filled in and
		// dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio542573.clearTrackInfoLoading(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio542573.updateTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		Audio542573.resetTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
