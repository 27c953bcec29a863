/*
 * Listener bound to one owner and one item. Each track-info result is passed along with the stored
 * item to the owner's showTrackInfo, while onError only records text on the owner.
 */
package com.mivorio.dev378700.app439881;

final class Audio55642TrackInfoListener implements Callbacks.AudioSelectionListener {
    final Audio55642 owner;
    final AudioItem item;

    Audio55642TrackInfoListener(Audio55642 audio55642, AudioItem audioitem) {
        owner = audio55642;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 t) {
        // The item given at construction is passed, not one taken from the result.
        owner.showTrackInfo(item, t);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            // default is listed first but still matches only the codes with no case label, so the
            // order of the cases does not matter.
            default:
                break;
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
        }
    }
}
