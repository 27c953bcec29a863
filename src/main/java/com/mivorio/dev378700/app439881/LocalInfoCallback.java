/*
 * Takes a track-info lookup result for one item, clears the pending lookup on audio, fills its
 * track-info fields from the result and the item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class LocalInfoCallback implements TrackInfoCallback {
	final Audio55641 audio;
	final AudioItem item;

	LocalInfoCallback(Audio55641 _audio, AudioItem _item) {
		super();
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		// Without a result, artist, album and year become empty so earlier values are not shown.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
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
