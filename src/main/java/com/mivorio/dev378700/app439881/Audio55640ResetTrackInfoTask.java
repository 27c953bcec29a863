/*
 * Runnable that shows dialog 2 for an item that has no fetched metadata. It removes dialog 3 and
 * clears the owner's pending task and item. Title and description come from the item, the other
 * text fields are emptied, and the scroll resets to 0.
 */
package com.mivorio.dev378700.app439881;

final class Audio55640ResetTrackInfoTask implements Runnable {
    final Audio55640 owner;
    final AudioItem item;

    Audio55640ResetTrackInfoTask(Audio55640 audio55640, AudioItem audioitem) {
    	owner = audio55640;
    	item = audioitem;
    }

	@Override
	public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingTrackInfoItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
	}

}
