/*
 * Relays a track-info lookup for one item: a result goes to the owner's showTrackInfo with that
 * item, while error codes -3 and -1 store the given text in lastBadHtml and other codes are
 * ignored.
 */
package com.mivorio.dev378700.app439881;

final class Audio55652TrackInfoListener implements Callbacks.AudioSelectionListener {

    final AudioItem item;
    final Audio55652 outer;

    Audio55652TrackInfoListener(Audio55652 audio55652, AudioItem audioitem)
    {
        outer = audio55652;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int errcode)
    {
	if (errcode == -3 ||
	    errcode == -1) {
	    outer.lastBadHtml = html;
	}
    }
}
