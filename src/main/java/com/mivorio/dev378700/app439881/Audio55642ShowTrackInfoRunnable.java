/*
 * Runnable that shows an item's track-info display without fetched details. It closes dialog 3,
 * drops the owner's pending task and item, fills the owner's track-info fields and then opens
 * dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55642ShowTrackInfoRunnable implements Runnable {
    final Audio55642 owner;
    final AudioItem item;

    Audio55642ShowTrackInfoRunnable(Audio55642 audio55642, AudioItem audioitem) {
        owner = audio55642;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        // Only the title and description come from the item. Artist, album, year and Shoutcast are
        // set to empty strings rather than null.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // An offset of 0 makes the display open at its top.
        owner.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
