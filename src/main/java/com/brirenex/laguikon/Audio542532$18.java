package com.brirenex.laguikon;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio542532$18 implements Runnable {
	final Audio542532 outer;
	final AudioItem item;

	Audio542532$18(final Audio542532 this$0, final AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {

		// Unlike the lookup listener, this runs access$5500 before the fields are filled.
		outer.removeDialog(3);

		Audio542532.access$5300(outer);

		Audio542532.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;

		Audio542532.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
