/*
 * Runnable for Audio55643 that shows dialog 2 with only the item's title and description. It
 * removes dialog 3, clears infoTask and pendingItem, empties the other text fields and resets the
 * scroll to 0.
 */
package com.mivorio.dev378700.app439881;

	final class Audio55643ShowTrackInfoRunnable
			implements Runnable {
		final Audio55643	owner;
		final AudioItem	item;

		Audio55643ShowTrackInfoRunnable(Audio55643 audio55643, AudioItem audioitem) {
			owner = audio55643;
			item = audioitem;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.infoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
