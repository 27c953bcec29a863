package com.mivorio.dev378700.app439881;

/**
 * Holds the AudioItem so the selection result is handed to the owner together with the track that
 * asked for it.
 */
final class Audio55661TrackInfoListener implements Callbacks.AudioSelectionListener {
  final Audio55661 owner;
  final AudioItem item;

  Audio55661TrackInfoListener(Audio55661 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info) {
    this.owner.showTrackInfo(this.item, info);
  }

  /**
   * Keeps the message reported with the codes -3 and -1.
   * @param html
   * @param code
   */
  @Override
  public final void onError(String html, int code) {
    if (code == -3 || code == -1) {
      // Other codes leave lastBadHtml unchanged.
      owner.lastBadHtml = html;
    }
  }
}
