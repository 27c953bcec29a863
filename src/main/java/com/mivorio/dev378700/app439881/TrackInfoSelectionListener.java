/*
 * Passes track info for the stored item to the owner's showTrackInfo. An error message is kept as
 * the owner's lastBadHtml only when the track index is -3 or -1.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoSelectionListener implements Callbacks.AudioSelectionListener {
    final Audio55662 owner;
    final AudioItem item;

    TrackInfoSelectionListener(Audio55662 self, AudioItem item) {
         this.owner = self;
         this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String message, int trackIndex) {
        if (trackIndex == -3 || trackIndex == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
