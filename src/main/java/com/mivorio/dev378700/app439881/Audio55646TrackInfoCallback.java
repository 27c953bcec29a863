package com.mivorio.dev378700.app439881;

final class Audio55646TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio55646 this$0;
  final AudioItem item;

  Audio55646TrackInfoCallback(Audio55646 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null. The
    // Shoutcast field is always cleared.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // Every track-info field is assigned before showDialog(2) is called.
    this.this$0.showDialog(2);
  }
}
