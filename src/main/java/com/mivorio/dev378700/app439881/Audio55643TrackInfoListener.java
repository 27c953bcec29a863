/*
 * Listener tied to one item for Audio55643. A TrackInfo2 result is passed to showTrackInfo with
 * that item. An error records its text in lastHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev378700.app439881;

	final class Audio55643TrackInfoListener implements
			Callbacks.AudioSelectionListener {
		final Audio55643	owner;
		final AudioItem	item;

		Audio55643TrackInfoListener(Audio55643 audio55643, AudioItem audioitem) {
			owner = audio55643;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(
				TrackInfo2 trackinfo2) {
			owner.showTrackInfo(
					item, trackinfo2);
		}

		@Override
		public final void onError(String s,
				int i) {
			if (i == -3 || i == -1)
				owner.lastHtml = s;
		}
	}
