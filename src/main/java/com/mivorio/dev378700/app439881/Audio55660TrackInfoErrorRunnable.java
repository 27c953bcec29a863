/*
 * Closes the owner's dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55660TrackInfoErrorRunnable implements Runnable {

    final Audio55660    audio;

    Audio55660TrackInfoErrorRunnable(Audio55660 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Toast length 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
