/*
 * Removes dialog 3 from the held Audio55671 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

    final class ErrorToastRunnable implements Runnable {
        private final Audio55671 audio;

        ErrorToastRunnable(Audio55671 audio) {
            this.audio = audio;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
