package com.mivorio.dev378700.app439881;

final class Audio55670ShowEmptyTrackInfoTask implements Runnable
{
	final Audio55670 owner;
	final AudioItem item;
	
	Audio55670ShowEmptyTrackInfoTask(Audio55670 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
		
	/**
	 * Unlike the load callback, this fills only the title and description, leaving
	 * artist, album and year blank.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
