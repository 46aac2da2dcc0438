package com.brirenex.laguikon;

final class Audio542533$17 implements TrackInfoListener {
    final Audio542533 audio;
    final AudioItem item;

    Audio542533$17(Audio542533 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio542533.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
	}else{
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            
	}
        // No shoutcast field is filled here, so it is always cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio542533.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio542533.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
