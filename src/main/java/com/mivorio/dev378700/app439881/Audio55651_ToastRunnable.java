/*
 * Closes dialog 3 on the Audio55651 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55651_ToastRunnable implements Runnable {
	final Audio55651 audio;

	Audio55651_ToastRunnable(Audio55651 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
