package com.mivorio.dev378700.app439881;

/**
 * Opens dialog 2 like Audio55661TrackInfoCallback does with no track info: only title and description come from
 * the item, and every other field is blank.
 */
final class Audio55661ShowTrackInfoRunnable implements Runnable {
  final Audio55661 owner;
  final AudioItem item;

  Audio55661ShowTrackInfoRunnable(Audio55661 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
