/*
 * Runnable for a failed track-info lookup: it closes dialog 3 on the owner and shows the failure
 * toast. No track-info state changes.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55648TrackInfoErrorRunnable implements Runnable {
   final Audio55648 owner;

   Audio55648TrackInfoErrorRunnable(Audio55648 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
