package com.mivorio.dev378700.app439881;

import android.widget.Toast;

	final class Audio55643TrackInfoErrorRunnable
			implements Runnable {
		final Audio55643	this$0;

		Audio55643TrackInfoErrorRunnable(Audio55643 audio55643) {
			super();
			this$0 = audio55643;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay open
			// behind the message.
			Toast
					.makeText(this$0,
							R.string.unable_to_get_track_info, 1)
					.show();
		}
	}
