/*
 * Shows track info for an item using only its own title and description. It closes dialog 3,
 * clears the pending task and item, and opens dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55669ShowTrackInfoRunnable implements Runnable {
    private final Audio55669 audio;
    private final AudioItem item;

    Audio55669ShowTrackInfoRunnable(Audio55669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that values from a previously shown
        // track do not remain.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
