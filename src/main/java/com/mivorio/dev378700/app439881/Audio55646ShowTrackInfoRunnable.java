package com.mivorio.dev378700.app439881;

final class Audio55646ShowTrackInfoRunnable
  implements Runnable
{
  final Audio55646 this$0;
  final AudioItem item;

  Audio55646ShowTrackInfoRunnable(Audio55646 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
