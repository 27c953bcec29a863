/*
 * Listener tied to one item. Track info is passed with that item to the outer
 * handleTrackInfo2Callback, while onError may record the message in the outer lastError and
 * otherwise ignores the error.
 */
package com.mivorio.dev378700.app439881;

final class Audio55663TrackInfoListener implements Callbacks.AudioSelectionListener {
   
final Audio55663 outer;
   
final AudioItem item;

   Audio55663TrackInfoListener(Audio55663 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // only codes -3 and -1 store the message
      if(code != -3) {
         if(code != -1) {
            return;
         }
      }

      this.outer.lastError = message;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.outer.handleTrackInfo2Callback(this.item, info);
   }
}
