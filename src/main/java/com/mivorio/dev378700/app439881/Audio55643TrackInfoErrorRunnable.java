/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; a duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

	final class Audio55643TrackInfoErrorRunnable
			implements Runnable {
		final Audio55643	owner;

		Audio55643TrackInfoErrorRunnable(Audio55643 audio55643) {
			super();
			owner = audio55643;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast
					.makeText(owner,
							R.string.unable_to_get_track_info, 1)
					.show();
		}
	}
