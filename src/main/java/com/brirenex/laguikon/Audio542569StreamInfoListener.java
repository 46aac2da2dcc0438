/*
 * Relays one item's TrackInfoTask outcome to Audio542569: results go to showTrackInfo, and some
 * error text goes to lastBadHtml.
 */
package com.brirenex.laguikon;

final class Audio542569StreamInfoListener implements TrackInfoTask.ResultListener {

  final Audio542569 audio;
  final AudioItem item;
  Audio542569StreamInfoListener(Audio542569 audio, AudioItem audioitem) {
    super();
    this.audio = audio;
    this.item = audioitem;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    // Forwards the result as is, with the item fixed at construction.
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 keep the returned text; other errors are ignored.
    if (i == -3 || i == -1){
      audio.lastBadHtml = s;
    }
  }
}
