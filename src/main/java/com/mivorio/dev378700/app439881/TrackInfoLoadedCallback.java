package com.mivorio.dev378700.app439881;

/**
 * Fills the owner's track dialog fields and shows dialog 2. A null TrackInfo leaves artist, album
 * and description empty. The title and file URL always come from the item.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio55662 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio55662 self, AudioItem item) {
         this.owner = self;
         this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
        // Earlier dialogs are removed first, so dialog 2 is shown with the fields set below.
        owner.removeDialog(3);
        owner.removeTrackDialog();
        owner.trackDialogTitle = item.title;
        if (track != null) {
            owner.trackDialogArtist = track.artist;
            owner.trackDialogAlbum = track.album;
            owner.trackDialogDescription = track.description;
        } else {
            owner.trackDialogArtist = "";
            owner.trackDialogAlbum = "";
            owner.trackDialogDescription = "";
        }
        owner.trackDialogComment = "";
        owner.trackDialogFileUrl = item.fileUrl;
        owner.configureTrackDialog();
        owner.trackDialogRequested = true;
        owner.setCurrentItem();
        owner.showDialog(2);
    }
}
