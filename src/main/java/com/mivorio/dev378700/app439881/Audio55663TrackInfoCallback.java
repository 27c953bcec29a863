/*
 * Shows fetched info for one item on the outer activity. It removes dialog 3, copies the item's
 * title and description plus the info's artist, album and genre into the info fields, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55663TrackInfoCallback implements TrackInfoCallback {
   
final Audio55663 outer;
   
final AudioItem item;

   Audio55663TrackInfoCallback(Audio55663 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.bringMediaIdToFront();
      this.outer.infoTitle = this.item.title;
      // A null info leaves those three fields as empty strings rather than null.
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoGenre = info.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
