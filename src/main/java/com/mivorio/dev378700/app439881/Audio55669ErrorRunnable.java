/*
 * Closes dialog 3 on the held Audio55669 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55669ErrorRunnable implements Runnable {
    private final Audio55669 audio;

    Audio55669ErrorRunnable(Audio55669 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
