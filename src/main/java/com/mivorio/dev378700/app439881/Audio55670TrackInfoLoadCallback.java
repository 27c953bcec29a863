/*
 * Handles track info for one item: it removes dialog 3, resets the owner's fields, takes title and
 * description from the item and artist, album and year from the data (blank when data is null),
 * then shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55670TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio55670 owner;
	final AudioItem item;

	Audio55670TrackInfoLoadCallback(Audio55670 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		if ( data != null )
		{
			owner.trackInfoArtist = data.artist;
			owner.trackInfoAlbum = data.album;
			owner.trackInfoYear = data.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
