/*
 * Fills the host's track-info fields from the item alone, with artist, album, year and Shoutcast
 * text left blank, then shows dialog 2 in place of dialog 3.
 */
package com.brirenex.laguikon;

final class Audio542576EmptyTrackInfoRunnable implements Runnable
{
	final Audio542576 audio;

	final AudioItem item;

	Audio542576EmptyTrackInfoRunnable(final Audio542576 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item title and description, with every other field blank.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 for each item shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
