/*
 * Runnable that handles a failed track-info lookup on the owner: it closes dialog 3 and shows a
 * long toast. No track-info fields or pending references change.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55642TrackInfoErrorRunnable implements Runnable {
    final Audio55642 owner;

    Audio55642TrackInfoErrorRunnable(Audio55642 audio55642) {
        owner = audio55642;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
