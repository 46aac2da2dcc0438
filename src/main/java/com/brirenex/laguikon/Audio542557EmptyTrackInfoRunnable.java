/*
 * Fallback Runnable for an item whose metadata cannot be read. It ends the owner's lookup state by
 * setting infoTask and trackInfoItem to null before writing any field. It also resets infoScrollY,
 * so the dialog opens scrolled to the top.
 */
package com.brirenex.laguikon;

final class Audio542557EmptyTrackInfoRunnable
    implements Runnable
{
    final Audio542557 audio;
    final AudioItem item;

    Audio542557EmptyTrackInfoRunnable(Audio542557 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only the item's own title and description, all fetched
     * fields blank.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Empty strings, not null, match what the listener writes on its no-result path.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.infoScrollY = 0;
        // Raised before showDialog(2) so the dialog is built in track-info mode.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
