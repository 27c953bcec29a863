/*
 * Reports a failed track-info lookup on Audio55654 with the unable_to_get_track_info toast, and
 * changes none of the activity's track-info fields or flags.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

/**
 * Removes dialog 3 before showing the message. Duration 1 is Toast.LENGTH_LONG.
 */
final class Audio55654TrackInfoErrorRunnable implements Runnable
{
    final Audio55654 audio;

    Audio55654TrackInfoErrorRunnable(final Audio55654 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
