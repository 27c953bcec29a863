/*
 * Ties an AudioSelectionListener to one AudioItem, forwarding fetched track info for it to
 * Audio55651.
 */
package com.mivorio.dev378700.app439881;

final class Audio55651_SelectionListener implements
		Callbacks.AudioSelectionListener {
	final Audio55651 audio;
	final AudioItem item;

	Audio55651_SelectionListener(Audio55651 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		audio.onTrackInfoFetched(item, track);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = message;
		}
	}
}
