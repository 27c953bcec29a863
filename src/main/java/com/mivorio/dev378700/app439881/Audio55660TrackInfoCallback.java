/*
 * Receives a lookup result for one AudioItem and copies it into Audio55660's track info fields.
 * Title and description come from the item. Artist, album and year come from the result, or are
 * blank when it is null, and shoutcast is always blank. showingTrackInfo is set before
 * showDialog(2).
 */
package com.mivorio.dev378700.app439881;

final class Audio55660TrackInfoCallback implements TrackInfoCallback {

    final Audio55660    audio;
    final AudioItem     item;

    Audio55660TrackInfoCallback(Audio55660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. All fields are reset and refilled first.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
