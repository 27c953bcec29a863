/*
 * Passes track info for one AudioItem to Audio55666.showTrackInfo; for error codes -3 or -1,
 * records the url in the owner's lastBadHtml field.
 */
package com.mivorio.dev378700.app439881;

final class Audio55666TrackInfoListener 
	implements Callbacks.AudioSelectionListener {

	final AudioItem item;
	final Audio55666 owner;
	Audio55666TrackInfoListener(final Audio55666 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
	    owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
	    if (code == -3 || code == -1) {
	        owner.lastBadHtml = url;
	    }
	}
}
