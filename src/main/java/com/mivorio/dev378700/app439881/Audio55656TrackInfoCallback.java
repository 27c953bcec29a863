/*
 * Copies a metadata lookup result for one AudioItem into the owning Audio55656 and swaps dialog 3
 * for dialog 2; the lookup state is cleared through clearTrackInfoProgress.
 */
package com.mivorio.dev378700.app439881;

final class Audio55656TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio55656 owner;
	final AudioItem item;

	Audio55656TrackInfoCallback(Audio55656 audio55656, AudioItem audioitem)
	{
		owner = audio55656;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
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
