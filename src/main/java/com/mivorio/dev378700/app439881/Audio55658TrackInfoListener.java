/*
 * Passes a remote lookup's result to Audio55658.showTrackInfo with the item it was made for. It
 * keeps the error text only for error codes -3 and -1.
 */
package com.mivorio.dev378700.app439881;

final class Audio55658TrackInfoListener
        implements Callbacks.AudioSelectionListener {
    final Audio55658 outer;
    final AudioItem audioItem;

    Audio55658TrackInfoListener(Audio55658 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.lastErrorMessage = s;
    }
}
