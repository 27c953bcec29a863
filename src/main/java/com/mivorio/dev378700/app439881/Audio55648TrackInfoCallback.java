/*
 * Callback for Audio55648 that copies one item's TrackInfo result into the owner's track-info
 * fields and shows dialog 2. Dialog 3 is removed and trackInfoTask and trackInfoItem are cleared
 * first.
 */
package com.mivorio.dev378700.app439881;

final class Audio55648TrackInfoCallback implements TrackInfoCallback {
   final Audio55648 owner;
   final AudioItem item;

   Audio55648TrackInfoCallback(Audio55648 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result gives empty artist, album and year. Title and description still come from
      // the item, and the scroll position starts at 0.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      // The flag is set only after the fields are populated.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
