/*
 * Passes track info for one AudioItem to the owner's showTrackInfo; on an error with status -1 or
 * -3, stores the failing url in the owner's lastErrorUrl.
 */
package com.mivorio.dev378700.app439881;

final class Audio55665TrackInfoListener implements Callbacks.AudioSelectionListener {
	final AudioItem item;
	final Audio55665 outer;

	Audio55665TrackInfoListener(Audio55665 audio55665, AudioItem item) {
		this.outer = audio55665;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String url, int statusCode) {
		if (statusCode == -1 || statusCode == -3) {
			outer.lastErrorUrl = url;
		}
	}

}
