/*
 * Closes dialog 3 on the owning Audio55652, clears its pending track-info task and item, and opens
 * dialog 2 showing only the given item's title and description.
 */
package com.mivorio.dev378700.app439881;

final class Audio55652ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio55652 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // The other fields are blanked so dialog 2 keeps nothing from an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio55652ShowTrackInfoRunnable(Audio55652 audio55652, AudioItem audioitem)
    {
        outer = audio55652;
        item = audioitem;
    }
}
