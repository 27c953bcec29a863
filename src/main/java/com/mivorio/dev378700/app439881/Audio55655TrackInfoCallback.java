/*
 * Copies a metadata lookup result for one AudioItem into the owning Audio55655's track-info fields
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55655TrackInfoCallback implements TrackInfoCallback {
   final Audio55655 outer;
   final AudioItem audioItem;

   Audio55655TrackInfoCallback(Audio55655 audio, AudioItem item) {
      this.outer = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingTrackItem = null;

      this.outer.trackInfoTitle = this.audioItem.title;
      // A null result still opens the dialog with the item's title and description, while artist,
      // album and year become empty strings.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.audioItem.description;
      // The scroll offset goes back to zero so the dialog opens at its top.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
