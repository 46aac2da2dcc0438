package com.brirenex.laguikon;

final class Audio542576$18 implements Runnable
{
	final Audio542576 audio;

	final AudioItem item;

	Audio542576$18(final Audio542576 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item title and description, with every other field blank.
		audio.removeDialog(3);
		Audio542576.access$5300(audio);
		Audio542576.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio542576.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
