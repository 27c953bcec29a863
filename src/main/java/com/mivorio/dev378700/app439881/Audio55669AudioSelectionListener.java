/*
 * Passes track info from a selection callback to the Audio55669 screen for the item it was built
 * with. Error codes -3 and -1 store the returned HTML in lastBadHtml; all other error codes are
 * ignored.
 */
package com.mivorio.dev378700.app439881;

final class Audio55669AudioSelectionListener implements Callbacks.AudioSelectionListener {
    private final Audio55669 audio;
    private final AudioItem item;

    Audio55669AudioSelectionListener(Audio55669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 audioItem) {
        this.audio.showTrackInfo(this.item, audioItem);
    }

    @Override
    public final void onError(String badHTML, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = badHTML;
        }
    }
}
