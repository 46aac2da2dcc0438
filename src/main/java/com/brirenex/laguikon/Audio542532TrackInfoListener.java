/*
 * Turns a file or asset metadata result for one item into the Audio542532 screen's info fields.
 * Title and description always come from the item, and artist, album and year come from the
 * TrackInfo when one is given. It then clears the task and pending item and opens dialog 2.
 */
package com.brirenex.laguikon;

/**
 * Fills the track-info fields from a lookup and shows the info dialog in place of dialog 3.
 */
final class Audio542532TrackInfoListener implements TrackInfoListener {
	final Audio542532 outer;
	final AudioItem item;

	Audio542532TrackInfoListener(final Audio542532 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		outer.removeDialog(3);

		outer.infoTask = null;

		outer.infoTitle = item.title;

		// A null info still opens the dialog, with only the item's title and description filled
		// in.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else {
			// Empty strings rather than null, so the dialog never shows leftover values from an
			// earlier track.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		// Always cleared, since this path carries no Shoutcast data.
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
