/*
 * Takes the result of a track-info lookup, closes dialog 3, clears the pending task references and
 * fills the Audio55669 fields with the item's title and description plus the artist, album and
 * year from the lookup. It then opens dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55669TrackInfoCallback implements TrackInfoCallback {
    private final Audio55669 audio;
    private final AudioItem item;

    Audio55669TrackInfoCallback(Audio55669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // keeping earlier values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog so that the activity sees the info dialog as showing
        // when it builds it.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
