/*
 * Closes the owner's dialog 3, then reports the failed track info lookup with a toast built from
 * the owner context.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55659TrackInfoErrorRunnable implements Runnable {
    final Audio55659 owner;
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    Audio55659TrackInfoErrorRunnable(final Audio55659 owner) {
        this.owner = owner;
    }
}
