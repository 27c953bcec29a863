/*
 * Resets the owner's track info, fills it from one item with no fetched data, and swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev378700.app439881;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio55660ShowTrackInfoRunnable implements Runnable {

    final Audio55660    audio;
    final AudioItem     item;

    Audio55660ShowTrackInfoRunnable(Audio55660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings, not left null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
