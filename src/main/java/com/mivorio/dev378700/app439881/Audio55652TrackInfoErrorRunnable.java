/*
 * Closes dialog 3 on the owning Audio55652 and shows a long toast saying that the track info could
 * not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55652TrackInfoErrorRunnable implements Runnable {

    final Audio55652 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio55652TrackInfoErrorRunnable(Audio55652 audio55652)
    {
        outer = audio55652;
    }
}
