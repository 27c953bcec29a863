/*
 * Fills Audio55659's track info fields from a lookup result and its item, then removes dialog 3
 * and shows dialog 2. clearTrackInfo runs before any field is written. A null result leaves
 * artist, album and year blank, and the shoutcast field is always blanked.
 */
package com.mivorio.dev378700.app439881;

final class Audio55659TrackInfoCallback implements TrackInfoCallback {
    final Audio55659 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    Audio55659TrackInfoCallback(final Audio55659 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
