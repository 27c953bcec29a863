package com.mivorio.dev378700.app439881;

/**
 * This is the no-metadata path. It clears every track field, but calls access$5500 before setting
 * them rather than after access$5100.
 */
final class Audio55654$18 implements Runnable
{
    final Audio55654 audio;
    final AudioItem item;

    Audio55654$18(final Audio55654 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio55654.access$5300(this.audio);
        Audio55654.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio55654.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
