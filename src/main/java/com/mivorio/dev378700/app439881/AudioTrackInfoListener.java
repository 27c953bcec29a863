/*
 * Receives track-info lookup results for one AudioItem, passing found info to
 * Audio55668.showTrackInfo and, for error codes -1 and -3, storing the failing URL in lastBadHtml.
 */
package com.mivorio.dev378700.app439881;

final class AudioTrackInfoListener
  implements Callbacks.AudioSelectionListener {
  final AudioItem item;
  final Audio55668 audio;

  AudioTrackInfoListener(final Audio55668 audio, final AudioItem item) { this.audio = audio; this.item = item; }

  @Override
  public final void onTrackInfo(TrackInfo2 result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int result) {
    if (result == -3 ||
      result == -1) {
      audio.lastBadHtml = url;
    }
  }

}
