package com.mivorio.dev378700.app439881;

/**
 * Shows the track dialog with only the item's title and description, leaving artist, album,
 * year and comment empty.
 */
final class ShowTrackDialogTask implements Runnable {
    final Audio55662 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audio55662 self, AudioItem item) {
         this.owner = self;
         this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
