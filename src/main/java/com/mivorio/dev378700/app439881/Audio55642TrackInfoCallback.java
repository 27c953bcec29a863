/*
 * Callback for Audio55642 that copies one item's TrackInfo result into the owner's fields and
 * opens dialog 2. Dialog 3 is removed, and pendingTask and pendingItem are cleared, before
 * anything is shown.
 */
package com.mivorio.dev378700.app439881;

final class Audio55642TrackInfoCallback implements TrackInfoCallback {
    final Audio55642 owner;
    final AudioItem item;

    Audio55642TrackInfoCallback(Audio55642 audio55642, AudioItem audioitem) {
        owner = audio55642;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With no result, artist, album and year become empty strings and the dialog still opens.
        if (t != null) {
            owner.trackInfoArtist = t.artist;
            owner.trackInfoAlbum = t.album;
            owner.trackInfoYear = t.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
