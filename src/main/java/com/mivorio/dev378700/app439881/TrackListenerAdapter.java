/*
 * Passes downloaded track info to the activity together with the track it was requested for.
 */
package com.mivorio.dev378700.app439881;

final class TrackListenerAdapter implements Callbacks.AudioSelectionListener {
	final Audio55650 activity;
	final AudioItem track;

	TrackListenerAdapter(Audio55650 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info2) {
		activity.onTrackInfoDownloaded(track, info2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned HTML on the activity; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
