/*
 * Forwards one item's TrackInfoTask outcome to Audio542564. Results go to showTrackInfo, and an
 * error message may be kept in lastBadHtml.
 */
package com.brirenex.laguikon;

final class Audio542564StreamInfoListener
  implements TrackInfoTask.ResultListener
{
  final Audio542564 audio;
  final AudioItem item;
  
  Audio542564StreamInfoListener(Audio542564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result)
  {
    // Uses the item set at construction for every result.
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // the message is kept only for these two codes
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = message;
    }
  }
}
