/*
 * Finishes a non-stream track info lookup for Audio55658. It closes dialog 3, clears the task and
 * the pending item, copies title and description from the item and artist, album and year from the
 * result (blank when it is null), then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev378700.app439881;

final class Audio55658TrackInfoCallback
        implements TrackInfoCallback {
    final Audio55658 outer;
    final AudioItem audioItem;

    Audio55658TrackInfoCallback(Audio55658 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.infoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoGenre = "";
        outer.infoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.hasTrackInfo = true;
        outer.showDialog(2);
    }
}
