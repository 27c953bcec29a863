/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio55662 owner;

    TrackInfoErrorTask(Audio55662 self) {
         this.owner = self;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
