/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55658TrackInfoErrorRunnable implements Runnable {
	final Audio55658 outer;

	Audio55658TrackInfoErrorRunnable(Audio55658 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
