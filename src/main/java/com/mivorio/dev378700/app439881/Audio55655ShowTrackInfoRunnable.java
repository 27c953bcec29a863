/*
 * Runnable that opens dialog 2 on the owning Audio55655 with only the item's title and
 * description, and clears artist, album, year and shoutcast text.
 */
package com.mivorio.dev378700.app439881;

final class Audio55655ShowTrackInfoRunnable implements Runnable {
   final Audio55655 outer;
   final AudioItem audioItem;

   Audio55655ShowTrackInfoRunnable(Audio55655 audio, AudioItem item) {
      this.outer = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and the task and pending item are dropped first, so nothing still
      // counts as loading once the info shows.
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingTrackItem = null;

      this.outer.trackInfoTitle = this.audioItem.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.audioItem.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
