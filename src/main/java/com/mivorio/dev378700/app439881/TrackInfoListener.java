/*
 * Selection callback bound to one item: track info is passed with that item to the owner's
 * showTrackInfo.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoListener implements Callbacks.AudioSelectionListener {
    final Audio55644 owner;
    final AudioItem item;

    TrackInfoListener(Audio55644 audio55644, AudioItem audioitem) {
    	owner = audio55644;
    	item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String trackInfoHtml, int trackInfoError) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		if(trackInfoError == -3 || trackInfoError == -1) {
		  owner.lastBadHtml = trackInfoHtml;
		}
	}

}
