/*
 * Takes item-based TrackInfo for one captured item, copies it into the host's track-info fields
 * and shows dialog 2. A null result still opens the dialog, but only the title and description are
 * filled.
 */
package com.brirenex.laguikon;

final class Audio542576TrackInfoListener implements TrackInfoListener
{
	final Audio542576 audio;

	final AudioItem item;

	Audio542576TrackInfoListener(final Audio542576 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is dismissed before dialog 2 with the track info is shown.
		audio.removeDialog(3);
		// The finished task is dropped here, and the pending item is dropped at the end, so
		// neither still refers to this completed request.
		audio.trackInfoTask = null;
		// The title always comes from the item, never from the info.
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			// Empty strings stand in for missing info, so the dialog never shows stale values from
			// an earlier track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
