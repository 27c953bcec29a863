package com.mivorio.dev378700.app439881;

/**
 * Shows dialog 2 for one item after removing dialog 3, clearing the pending lookup; only the
 * item's title and description are filled, while artist, album, year and Shoutcast text are always
 * blank and the scroll position resets to the top.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio55641 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio55641 _audio, AudioItem _item) {
		super();
		this.audio = _audio;
		this.item = _item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
