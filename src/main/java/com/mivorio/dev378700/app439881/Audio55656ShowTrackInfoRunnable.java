package com.mivorio.dev378700.app439881;

final class Audio55656ShowTrackInfoRunnable
	implements Runnable
{
	final Audio55656 this$0;
	final AudioItem item;

	Audio55656ShowTrackInfoRunnable(Audio55656 audio55656, AudioItem audioitem)
	{
		this$0 = audio55656;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoProgress();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
