/*
 * Hands a remote lookup's result to Audio55660.showTrackInfo together with the item it was created
 * for. On error it only records the message, and the dialog flow stays with Audio55660.
 */
package com.mivorio.dev378700.app439881;

final class Audio55660TrackInfoListener
    implements Callbacks.AudioSelectionListener
{
	final Audio55660 audio;
    final AudioItem item;

    Audio55660TrackInfoListener(Audio55660 audio, AudioItem audioitem)
    {
    	 this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // the text is kept only for error codes -3 and -1
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
