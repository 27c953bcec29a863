/*
 * Removes dialog 3 from the owning Audio55665 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55665TrackInfoErrorRunnable implements Runnable {
	final Audio55665 outer;

	Audio55665TrackInfoErrorRunnable(Audio55665 audio55665) {
		this.outer = audio55665;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
