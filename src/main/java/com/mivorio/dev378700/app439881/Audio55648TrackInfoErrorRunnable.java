package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55648TrackInfoErrorRunnable implements Runnable {
   final Audio55648 this$0;

   Audio55648TrackInfoErrorRunnable(Audio55648 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
