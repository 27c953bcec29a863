/*
 * Receives the result of a track-info request for one item and turns it into the activity's
 * current selection, dismissing dialog 3 and then showing dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio55657 audio;
    final AudioItem item;

    TrackInfoHandler(Audio55657 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.onTrackInfoRequestDone();
        audio.selectedTitle = item.title;
        // A null result still makes a selection, with artist, album and genre blank and only the
        // item's title and uri filled.
        if (trackInfo != null) {
            audio.selectedArtist = trackInfo.artist;
            audio.selectedAlbum = trackInfo.album;
            audio.selectedGenre = trackInfo.genre;
        } else {
            audio.selectedArtist = "";
            audio.selectedAlbum = "";
            audio.selectedGenre = "";
        }
        audio.selectedComment = "";
        audio.selectedPath = item.uri;
        audio.updateSelectionViews();
        audio.hasSelection = true;
        audio.showDialog(2);
    }
}
