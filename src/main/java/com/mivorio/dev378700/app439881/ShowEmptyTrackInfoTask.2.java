package com.mivorio.dev378700.app439881;

final class ShowEmptyTrackInfoTask implements Runnable
{
	final Audio55670 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfoTask(Audio55670 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
		
	/**
	 * Unlike the load callback, this prepares the dialog before filling the track fields, leaving
	 * artist, album and year blank.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.buildTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
