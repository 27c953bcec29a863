package com.mivorio.dev378700.app439881;

final class Audio55640ResetTrackInfoTask implements Runnable {
    final Audio55640 this$0;
    final AudioItem val$item;

    Audio55640ResetTrackInfoTask(Audio55640 audio55640, AudioItem audioitem) {
    	this$0 = audio55640;
    	val$item = audioitem;
    }

	@Override
	public final void run() {
      this$0.removeDialog(3);
      this$0.trackInfoTask = null;
      this$0.pendingTrackInfoItem = null;
      // This gives the same display as a result with no track info: only the item's title and
      // description remain, and every other field is blanked.
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
	}

}
