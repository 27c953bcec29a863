/*
 * Dismisses dialog 3, cancels the activity's track-info request, then fills the info fields from
 * this track alone and shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55650ShowTrackInfoRunnable implements Runnable {
	final Audio55650 activity;
	final AudioItem track;

	Audio55650ShowTrackInfoRunnable(Audio55650 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = track.title;
		// These four are blanked so values left from an earlier track are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
