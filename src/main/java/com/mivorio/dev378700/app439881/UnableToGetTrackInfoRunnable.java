/*
 * Dismisses dialog 3 and tells the user, through a long toast, that track information could not be
 * fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio55657 audio;
    
    UnableToGetTrackInfoRunnable(Audio55657 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
