/*
 * Runnable for Audio55650 that dismisses dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55650TrackInfoErrorRunnable implements Runnable {
	final Audio55650 activity;

	Audio55650TrackInfoErrorRunnable(Audio55650 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
