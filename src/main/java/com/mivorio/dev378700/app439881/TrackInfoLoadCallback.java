/*
 * A callback that fills the owner's track-info fields from a TrackInfo result and opens dialog 2,
 * after closing dialog 3 and clearing the pending task and item. A null result gives blank artist,
 * album and year, the same display ShowEmptyTrackInfoTask produces. The shoutcast field is blanked
 * either way, and title and description always come from the item, never from the result.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio55647 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio55647 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackItem = null;
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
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
