/*
 * Takes the tag-read result for one AudioItem and fills the owner's track-info fields: title and
 * description from the item, artist, album and year from the tags, or blanks when the result is
 * null. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55667TrackInfoCallback implements TrackInfoCallback
{
	Audio55667TrackInfoCallback(final Audio55667 audio55667, final AudioItem audioItem)
	{
		owner = audio55667;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// if track info load failed, trackInfo is null
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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

	final Audio55667 owner;
	final AudioItem item;
}
