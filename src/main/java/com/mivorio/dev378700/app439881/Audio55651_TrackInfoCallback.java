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
		audio.removeScreenBlocker();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;

		audio.updateTrackInfo();
		// Set after the fields are filled, before the dialog is shown.
		audio.trackInfoShown = true;
		audio.onScreenUnblockedListener();
		audio.showDialog(2);
	}
}
