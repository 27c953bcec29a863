/*
 * Listener bound to one owner and one item. Each track-info result is forwarded with the stored
 * item to the owner's showTrackInfo, while onError only records text on the owner.
 */
package com.mivorio.dev378700.app439881;

final class Audio55648TrackInfoListener implements Callbacks.AudioSelectionListener {
   final Audio55648 owner;
   final AudioItem item;

   Audio55648TrackInfoListener(Audio55648 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.owner.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message. All other codes are ignored.
      if(code == -3 || code == -1) {
         // A later error with a matching code overwrites the earlier lastBadHtml value.
         this.owner.lastBadHtml = message;
      }

   }
}
