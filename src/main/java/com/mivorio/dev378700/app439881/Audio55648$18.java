package com.mivorio.dev378700.app439881;

final class Audio55648$18 implements Runnable {
   final Audio55648 this$0;
   final AudioItem val$item;

   Audio55648$18(Audio55648 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Shows the item's title and description with empty track details. Unlike the callback path,
    * the views refresh before the fields are set.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio55648.clearTrackInfoState(this.this$0);
      Audio55648.refreshTrackInfoViews(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio55648.populateTrackInfoFields(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
