/*
 * When run, closes dialog 3 on the outer activity and brings the media id to front. It then copies
 * the item's title and description into the info fields, clears artist, album, genre and comment,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55663ShowTrackInfoRunnable implements Runnable {
   
final Audio55663 outer;
   
final AudioItem item;

   Audio55663ShowTrackInfoRunnable(Audio55663 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.bringMediaIdToFront();
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
