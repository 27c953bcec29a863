/*
 * Takes a finished track info lookup for one AudioItem and shows it: dialog 3 is dropped, the
 * Audio55652 activity's trackInfo fields are filled, and dialog 2 is opened. Title and description
 * always come from the item, the rest from the TrackInfo.
 */
package com.mivorio.dev378700.app439881;

final class Audio55652TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio55652 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        outer.removeDialog(3);
        // The task and item references are cleared first, since the lookup they held is now done.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio55652TrackInfoCallback(Audio55652 audio55652, AudioItem audioitem)
    {
        outer = audio55652;
        item = audioitem;
    }
}
