/*
 * Reports a failed track-info lookup on Audio55655. It removes dialog 3, then shows the
 * unable_to_get_track_info toast, and leaves every track-info field unchanged.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55655TrackInfoErrorRunnable implements Runnable {
   final Audio55655 outer;

   Audio55655TrackInfoErrorRunnable(Audio55655 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
