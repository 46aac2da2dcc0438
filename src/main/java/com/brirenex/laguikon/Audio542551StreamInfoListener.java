/*
 * Passes a stream lookup's outcome for one item back to the owning Audio542551. A ShoutcastInfo
 * result goes to showTrackInfo together with the item fixed at construction. An error can at most
 * record its first argument in lastBadHtml, and it shows nothing.
 */
package com.brirenex.laguikon;

final class Audio542551StreamInfoListener
  implements TrackInfoTask.ResultListener
{
  final Audio542551 audio;
  final AudioItem item;

  Audio542551StreamInfoListener(Audio542551 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio542551.showTrackInfo(this.audio, this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 keep the response text; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = url;
  }
}
