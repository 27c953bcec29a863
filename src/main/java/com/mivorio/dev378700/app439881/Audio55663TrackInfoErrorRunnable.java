/*
 * When run, removes dialog 3 from the outer activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55663TrackInfoErrorRunnable implements Runnable {
   
final Audio55663 outer;

   Audio55663TrackInfoErrorRunnable(Audio55663 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
