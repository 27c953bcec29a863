package com.mivorio.dev378700.app439881;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio55650 activity;
	final AudioItem track;

	ShowTrackInfoRunnable(Audio55650 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
