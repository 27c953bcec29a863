/*
 * Moves the result of a metadata lookup for one AudioItem into the owning Audio55654's track-info
 * fields, then replaces dialog 3 with dialog 2 so the info opens at its top.
 */
package com.mivorio.dev378700.app439881;

final class Audio55654TrackInfoCallback implements TrackInfoCallback
{
    final Audio55654 audio;
    final AudioItem item;

    Audio55654TrackInfoCallback(final Audio55654 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of keeping values from an earlier track.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
