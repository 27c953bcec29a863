/*
 * Handles the result of reading one playlist item's tags: it closes progress dialog 3, clears the
 * owner's pending task and item, fills the owner's track-info fields, and opens dialog 2 scrolled
 * to the top.
 */
package com.mivorio.dev378700.app439881;

final class Audio55661TrackInfoCallback implements TrackInfoCallback {
  final Audio55661 owner;
  final AudioItem item;

  Audio55661TrackInfoCallback(Audio55661 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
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
