package com.mivorio.dev378700.app439881;

/**
 * Shows dialog 2 from the item alone, with artist, album, year and comment empty.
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
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio55641.access$5300(this.audio);
		Audio55641.access$5500(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackDescription = this.item.description;
		Audio55641.access$5100(this.audio);
		this.audio.trackInfoAvailable = true;
		this.audio.showDialog(2);
	}
}
