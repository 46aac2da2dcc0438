/*
 * Result listener tied to one host and one item. A success hands the ShoutcastInfo, together with
 * the item captured at construction, to the host's showTrackInfo. An error only records the passed
 * text, and only for two codes.
 */
package com.brirenex.laguikon;

/**
 * Result callback that passes a track result for the given item to the host.
 */
final class Audio542576StreamInfoListener implements TrackInfoTask.ResultListener
{
	final Audio542576 audio;

	final AudioItem item;

	Audio542576StreamInfoListener(final Audio542576 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, final int code)
	{
		// Codes -3 and -1 keep the returned text.
		switch (code)
		{
			// There is no break, so -3 falls through to -1 and both codes store the text; other
			// codes are ignored.
			case -3:
			{
			}
			case -1:
			{
				// Each matching error overwrites the text stored before it, so only the latest one
				// is kept.
				audio.lastBadHtml = html;
			}
		}
	}
}
