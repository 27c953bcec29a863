/*
 * Callback for Audio55646 that writes one item's TrackInfo result into the owner's track-info
 * fields and shows dialog 2. Before that it removes dialog 3 and clears infoTask and pendingItem.
 */
package com.mivorio.dev378700.app439881;

final class Audio55646TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio55646 owner;
  final AudioItem item;

  Audio55646TrackInfoCallback(Audio55646 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album and year come from the result when there is one and are otherwise set to empty
    // strings; title and description always come from the item.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
