/*
 * Forwards track info selected for one item to the owner for display; on errors -3 and -1 it keeps
 * the returned HTML on the owner and ignores other codes.
 */
package com.mivorio.dev378700.app439881;

final class Audio55670TrackInfoListener implements Callbacks.AudioSelectionListener
{
	final Audio55670 owner;
	final AudioItem item;
	
	Audio55670TrackInfoListener(Audio55670 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 selection)
	{
		owner.showTrackInfo(this.item, selection);
	}

	@Override
	public final void onError(String badHtml, int errorCode)
	{
		if ( errorCode == -3 || errorCode == -1 )
		{
			owner.lastBadHtml = badHtml;
		}
	}
}
