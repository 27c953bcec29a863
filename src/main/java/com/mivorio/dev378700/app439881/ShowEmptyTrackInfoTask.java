/*
 * A Runnable that shows the track-info dialog for an item with no fetched details. It closes
 * dialog 3, clears the owner's pending task and item, takes title and description from the item,
 * blanks the other fields, resets scrolling and opens dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class ShowEmptyTrackInfoTask implements Runnable {

    final Audio55647 owner;
    final AudioItem item;

    ShowEmptyTrackInfoTask(Audio55647 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackItem = null;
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
