/*
 * Binds a selection listener to one item. Loaded info goes straight to the owner's showTrackInfo
 * together with that item, and errors can only record the reported text on the owner.
 */
package com.mivorio.dev378700.app439881;

final class Audio55667TrackInfoListener implements Callbacks.AudioSelectionListener
{
	
	Audio55667TrackInfoListener(final Audio55667 audio55667, final AudioItem audioItem) 
	{
		owner = audio55667;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) 
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int status) 
	{
		// Only statuses -3 and -1 keep the HTML; other errors leave lastBadHtml unchanged.
		if (status == -3 || status == -1) owner.lastBadHtml = html;
	}
	
	final Audio55667 owner;
	final AudioItem item;
}
