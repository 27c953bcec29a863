package com.mivorio.dev378700.app439881;

final class TrackInfoListener implements Callbacks.AudioSelectionListener {
    final Audio55644 this$0;
    final AudioItem val$item;

    TrackInfoListener(Audio55644 audio55644, AudioItem audioitem) {
    	this$0 = audio55644;
    	val$item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		this$0.showTrackInfo(val$item, trackinfo);
	}

	@Override
	public final void onError(String trackInfoHtml, int trackInfoError) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
		if(trackInfoError == -3 || trackInfoError == -1) {
		  this$0.lastBadHtml = trackInfoHtml;
		}
	}

}
