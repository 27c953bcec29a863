/*
 * Routes one item's track info results to the owner: a result is passed with its item to
 * showTrackInfo, and some errors store their text in lastBadHtml.
 */
package com.mivorio.dev378700.app439881;

final class Audio55659TrackInfoListener implements Callbacks.AudioSelectionListener {
    final Audio55659 owner;
    final AudioItem item;

    Audio55659TrackInfoListener(final Audio55659 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only error codes -3 and -1 keep the returned html. Other errors are ignored.
        if (error == -3 || error == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
