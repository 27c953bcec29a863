/*
 * Completes a track info lookup for one AudioItem on the Audio55653 activity: drops dialog 3,
 * clears the pending task and item, copies title and description from the item and artist, album
 * and year from the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55653TrackInfoCallback implements TrackInfoCallback {
final Audio55653 owner;
final AudioItem item;
Audio55653TrackInfoCallback(Audio55653 activity, AudioItem item){
super();
this.owner = activity;
this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked so no values from
    // an earlier track remain.
    if(trackInfo != null) {
        this.owner.trackInfoArtist = trackInfo.artist;
        this.owner.trackInfoAlbum = trackInfo.album;
        this.owner.trackInfoYear = trackInfo.year;
    }
    else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
    }
    // Shoutcast text is emptied on both branches, since a TrackInfo result carries none.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
}
}
