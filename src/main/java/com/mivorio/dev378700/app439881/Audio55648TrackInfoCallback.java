package com.mivorio.dev378700.app439881;

final class Audio55648TrackInfoCallback implements TrackInfoCallback {
   final Audio55648 this$0;
   final AudioItem val$item;

   Audio55648TrackInfoCallback(Audio55648 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown. The old state is cleared before the new
      // fields are set.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year empty instead of null, while the title and
      // description still come from the item.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      // The flag is set only after the fields are populated.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
