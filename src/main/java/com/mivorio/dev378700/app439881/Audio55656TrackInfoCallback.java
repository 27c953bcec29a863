package com.mivorio.dev378700.app439881;

final class Audio55656TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio55656 this$0;
	final AudioItem item;

	Audio55656TrackInfoCallback(Audio55656 audio55656, AudioItem audioitem)
	{
		this$0 = audio55656;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Fields are filled before showDialog(2). A null info blanks artist, album and year, while
		// title and description always come from the item.
		this$0.removeDialog(3);
		this$0.clearTrackInfoProgress();
		this$0.trackInfoTitle = item.title;
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
