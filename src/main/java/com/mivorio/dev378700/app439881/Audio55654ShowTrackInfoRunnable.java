/*
 * Opens the Audio55654 track-info dialog without looked-up metadata. It removes dialog 3, clears
 * the pending task and item, copies only the item's title and description, blanks the other
 * fields, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

/**
 * This is the no-metadata path. It clears every track field.
 */
final class Audio55654ShowTrackInfoRunnable implements Runnable
{
    final Audio55654 audio;
    final AudioItem item;

    Audio55654ShowTrackInfoRunnable(final Audio55654 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackItem = null;
        this.audio.trackInfoTitle = this.item.title;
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
