/*
 * Runnable that shows an item's track info without fetched details. It closes dialog 3, clears the
 * owner's trackInfoTask and trackInfoItem, fills the owner's track-info fields and opens dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55648ShowTrackInfoRunnable implements Runnable {
   final Audio55648 owner;
   final AudioItem item;

   Audio55648ShowTrackInfoRunnable(Audio55648 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   /**
    * Shows the item's title and description with empty track details.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // Empty strings rather than null are written for the missing artist, album, year and
      // Shoutcast details.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // An offset of 0 makes the display start at its top.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
