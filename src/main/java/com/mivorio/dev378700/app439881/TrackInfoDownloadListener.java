/*
 * A selection listener tied to one item. A result is passed on to owner.showTrackInfo with that
 * item, while an error only stores the returned HTML in owner.lastBadHtml; any other error code
 * leaves lastBadHtml unchanged.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoDownloadListener implements Callbacks.AudioSelectionListener {

    final Audio55647 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio55647 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorHtml, int errorCode) {
        // only these error codes keep the returned text
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = errorHtml;
        }
    }
}
