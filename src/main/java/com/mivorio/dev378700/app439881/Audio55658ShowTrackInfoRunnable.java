/*
 * Closes dialog 3, clears the owner's pending fetch task and item, and fills the info fields from
 * the item alone before showing dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55658ShowTrackInfoRunnable implements Runnable {
	final Audio55658 outer;
	final AudioItem audioItem;

	Audio55658ShowTrackInfoRunnable(Audio55658 activity, AudioItem item) {
		outer = activity; audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoGenre = "";
		outer.infoDescription = audioItem.description;
		// The info dialog opens scrolled back to the top.
		outer.trackInfoScrollY = 0;
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}
