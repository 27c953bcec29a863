/*
 * Runnable that reports a failed track-info lookup: it closes dialog 3 on the owner, then shows a
 * long toast with the failure message.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55640TrackInfoErrorToast implements Runnable {
    final Audio55640 owner;

    Audio55640TrackInfoErrorToast(Audio55640 audio55640) {
    	owner = audio55640;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
