package com.mivorio.dev378700.app439881;

/**
 * Shows the track dialog with only the item's title and file URL, leaving artist, album,
 * description and comment empty. setCurrentItem runs before the fields are filled.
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
        owner.removeTrackDialog();
        owner.setCurrentItem();
        owner.trackDialogTitle = item.title;
        owner.trackDialogArtist = "";
        owner.trackDialogAlbum = "";
        owner.trackDialogDescription = "";
        owner.trackDialogComment = "";
        owner.trackDialogFileUrl = item.fileUrl;
        owner.configureTrackDialog();
        owner.trackDialogRequested = true;
        owner.showDialog(2);
    }
}
