/*
 * Relays the outcome of an item's track lookup to Audio55655. A result goes to showTrackInfo with
 * the item captured at construction, and an error may store the response text in lastBadHtml.
 */
package com.mivorio.dev378700.app439881;

final class Audio55655TrackInfoListener implements Callbacks.AudioSelectionListener {
   final Audio55655 outer;
   final AudioItem audioItem;

   Audio55655TrackInfoListener(Audio55655 audio, AudioItem item) {
      this.outer = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.outer.showTrackInfo(this.audioItem, info);
   }

   @Override
   public final void onError(String response, int code) {
      // Only codes -3 and -1 keep the response text; every other error code is dropped.
      switch(code) {
      case -3:
      case -1:
         this.outer.lastBadHtml = response;
         break;
      }

   }
}
