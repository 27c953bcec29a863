/*
 * Takes a track info result for one track, closes dialog 3, ends the pending request, and shows
 * dialog 2 filled from the result and the track.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoCallbackAdapter implements TrackInfoCallback {
	final Audio55650 activity;
	final AudioItem track;

	TrackInfoCallbackAdapter(Audio55650 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = track.title;
		// A null result still opens the dialog, with artist, album and year left empty; title and
		// description always come from the track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
