/*
 * Opens dialog 2 for one item without fetched tags. Dialog 3 is removed and resetTrackInfo runs.
 * Only the title and description come from the item, and every other field is blank.
 */
package com.mivorio.dev378700.app439881;

final class Audio55666ShowTrackInfoRunnable implements Runnable {

	final Audio55666 owner;
	final AudioItem item;
	Audio55666ShowTrackInfoRunnable(final Audio55666 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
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
