/*
 * Passes one AudioItem's track-info and error callbacks on to its Audio55657 object, keeping the
 * item bound at construction so each result stays tied to its track.
 */
package com.mivorio.dev378700.app439881;

final class Audio55657AudioSelectionHandler implements Callbacks.AudioSelectionListener {
    final Audio55657 audio;
    final AudioItem item;

    Audio55657AudioSelectionHandler(Audio55657 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // The stored item travels with the info, so the receiver knows which track it belongs to.
        audio.onTrackInfoReceived(item, trackInfo);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.errorMessage = msg;
        }
    }
}
