package com.mivorio.dev378700.app439881;

final class Audio55648TrackInfoListener implements Callbacks.AudioSelectionListener {
   final Audio55648 this$0;
   final AudioItem val$item;

   Audio55648TrackInfoListener(Audio55648 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.this$0.showTrackInfo(this.val$item, trackInfo);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message. All other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }
}
