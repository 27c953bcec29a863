/*
 * Listener tied to one item. onTrackInfo forwards the TrackInfo2 to the owner's showTrackInfo.
 * onError keeps the text in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev378700.app439881;

final class Audio55646TrackInfoListener
  implements Callbacks.AudioSelectionListener
{
  final Audio55646 owner;
  final AudioItem item;

  Audio55646TrackInfoListener(Audio55646 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
}
