/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio55644 owner;

    TrackInfoErrorToast(Audio55644 audio55644) {
    	owner = audio55644;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
