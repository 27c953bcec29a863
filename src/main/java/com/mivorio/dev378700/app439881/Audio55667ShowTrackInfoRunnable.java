/*
 * Opens dialog 2 for one item with only its title and description, after dialog 3 is removed and
 * clearTrackInfo runs. The owner and item are fixed when the runnable is built.
 */
package com.mivorio.dev378700.app439881;

final class Audio55667ShowTrackInfoRunnable implements Runnable
{
	Audio55667ShowTrackInfoRunnable(final Audio55667 audio55667, final AudioItem audioItem)
	{
		owner = audio55667;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fallback showing only title and description.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio55667 owner;
	final AudioItem item;
}
