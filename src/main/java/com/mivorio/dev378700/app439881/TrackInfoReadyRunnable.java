/*
 * Builds a selection for one item from only its title and uri, blanking the other fields, then
 * dismisses dialog 3 and shows dialog 2, the same steps TrackInfoHandler takes for a null result.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio55657 audio;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio55657 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.onTrackInfoRequestDone();
        audio.selectedTitle = item.title;
        audio.selectedArtist = "";
        audio.selectedAlbum = "";
        audio.selectedGenre = "";
        audio.selectedComment = "";
        audio.selectedPath = item.uri;
        audio.updateSelectionViews();
        audio.hasSelection = true;
        audio.showDialog(2);
    }
}
