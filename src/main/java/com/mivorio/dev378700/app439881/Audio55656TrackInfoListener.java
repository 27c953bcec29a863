/*
 * Sends remote metadata for one AudioItem to the owner's showShoutcastInfo; on error it stores the
 * text in lastBadHtml only for codes -3 and -1 and ignores the rest.
 */
package com.mivorio.dev378700.app439881;

final class Audio55656TrackInfoListener
	implements Callbacks.AudioSelectionListener
{
	final Audio55656 owner;
	final AudioItem item;

	Audio55656TrackInfoListener(Audio55656 audio55656, AudioItem audioitem)
	{
		owner = audio55656;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		owner.showShoutcastInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String errorHtml, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = errorHtml;
	}
}
