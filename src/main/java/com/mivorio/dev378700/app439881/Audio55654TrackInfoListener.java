/*
 * Passes remote metadata for one AudioItem on to the owning Audio55654, and keeps error text only
 * for some codes.
 */
package com.mivorio.dev378700.app439881;

final class Audio55654TrackInfoListener implements Callbacks.AudioSelectionListener
{
    final Audio55654 audio;
    final AudioItem item;

    Audio55654TrackInfoListener(final Audio55654 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.audio.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code leaves the field as
        // it was.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
