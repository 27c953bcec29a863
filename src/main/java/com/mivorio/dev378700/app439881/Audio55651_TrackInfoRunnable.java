/*
 * Shows dialog 2 for an item without any lookup result: the same steps as the track-info callback,
 * but artist, album, year and trackInfoShoutcast are all blank, and only the title and description
 * come from the item.
 */
package com.mivorio.dev378700.app439881;

final class Audio55651_TrackInfoRunnable implements Runnable {
	final Audio55651 audio;
	final AudioItem item;

	Audio55651_TrackInfoRunnable(Audio55651 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
