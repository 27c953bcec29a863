/*
 * Opens the Audio55656 track-info dialog with no looked-up metadata. Dialog 3 is removed and
 * clearTrackInfoProgress runs. The item's title and description are copied, the remaining fields
 * are blanked, and dialog 2 is shown.
 */
package com.mivorio.dev378700.app439881;

final class Audio55656ShowTrackInfoRunnable
	implements Runnable
{
	final Audio55656 owner;
	final AudioItem item;

	Audio55656ShowTrackInfoRunnable(Audio55656 audio55656, AudioItem audioitem)
	{
		owner = audio55656;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoProgress();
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
