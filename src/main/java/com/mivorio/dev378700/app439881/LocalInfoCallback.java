package com.mivorio.dev378700.app439881;

/**
 * Fills the track fields for one item. Title and description always come from the item.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio55641 audio;
	final AudioItem item;

	AudioTrackInfoCallback(Audio55641 _audio, AudioItem _item) {
		super();
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);

		Audio55641.access$5300(audio);

		audio.trackTitle = item.title;
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio55641.access$5100(audio);
		audio.trackInfoAvailable = true;
		Audio55641.access$5500(audio);
		audio.showDialog(2);
	}
}
