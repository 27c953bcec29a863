/*
 * Listens for the result of a track selection for one item: track info is forwarded to
 * audio.showTrackInfo, and for response codes -3 and -1 the error message is kept in
 * audio.lastBadHtml.
 */
package com.mivorio.dev378700.app439881;

final class AudioDownloadListener implements Callbacks.AudioSelectionListener {
	final Audio55641 audio;
	final AudioItem item;

	AudioDownloadListener(Audio55641 _audio, AudioItem _item) {
		super();
		this.audio = _audio;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti2) {
		this.audio.showTrackInfo(this.item, ti2);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Other response codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			this.audio.lastBadHtml = message;
		}
	}
}
