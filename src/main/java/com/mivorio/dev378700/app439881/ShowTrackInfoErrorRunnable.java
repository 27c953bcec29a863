package com.mivorio.dev378700.app439881;

import android.widget.Toast;

/**
 * Removes dialog 3 on audio and shows a toast with the unable_to_get_track_info string.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio55641 audio;

	ShowTrackInfoErrorRunnable(Audio55641 _audio) {
		super();
		this.audio = _audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
