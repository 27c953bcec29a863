package com.mivorio.dev378700.app439881;

/**
 * Fills the owner's track dialog fields and shows dialog 2. A null TrackInfo leaves artist, album
 * and year empty. The title and description always come from the item.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio55662 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio55662 self, AudioItem item) {
         this.owner = self;
         this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Earlier dialogs are removed first, so dialog 2 is shown with the fields set below.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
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
