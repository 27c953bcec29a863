/*
 * Receives the result of a tag load for one item. Dialog 3 is removed, the owner's pending task
 * and item are cleared, and dialog 2 is shown with the loaded tags.
 */
package com.mivorio.dev378700.app439881;

final class Audio55665TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio55665 outer;

	Audio55665TrackInfoCallback(Audio55665 audio55665, AudioItem item) {
		this.outer = audio55665;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackItem = null;
		outer.infoFileName = this.item.uri;
		// A null info leaves title, artist and album blank. Comment is blank on every call, and
		// the file name always comes from the item's URI.
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}

}
