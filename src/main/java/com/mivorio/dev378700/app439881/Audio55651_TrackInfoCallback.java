/*
 * Fills the Audio55651 track-info fields when a lookup finishes: it clears the pending task and
 * item, takes title and description from the item and artist, album and year from the result, then
 * shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev378700.app439881;

final class Audio55651_TrackInfoCallback implements
		TrackInfoCallback {
	final Audio55651 audio;
	final AudioItem item;

	Audio55651_TrackInfoCallback(Audio55651 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank instead of failing.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
