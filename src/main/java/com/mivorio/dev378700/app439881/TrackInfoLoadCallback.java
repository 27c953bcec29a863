package com.mivorio.dev378700.app439881;

/**
 * Fills in the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio55647 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio55647 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.removeDialog(3);
        Audio55647.access$5300(owner);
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
        // This field is always cleared here, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio55647.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio55647.access$5500(owner);
        owner.showDialog(2);
    }
}
