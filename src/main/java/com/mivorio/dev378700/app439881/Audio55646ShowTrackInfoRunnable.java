/*
 * Runnable that opens the owner's track-info dialog 2 for an item with no fetched details. Before
 * that it closes dialog 3 and clears the owner's infoTask and pendingItem.
 */
package com.mivorio.dev378700.app439881;

final class Audio55646ShowTrackInfoRunnable
  implements Runnable
{
  final Audio55646 owner;
  final AudioItem item;

  Audio55646ShowTrackInfoRunnable(Audio55646 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingItem = null;
    // The title and description come from the item. Artist, album, year and Shoutcast become empty
    // strings.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // The flag is set after every field is filled and before showDialog(2).
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
