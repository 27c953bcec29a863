package com.mivorio.dev378700.app439881;

	final class Audio55643ShowTrackInfoRunnable
			implements Runnable {
		final Audio55643	this$0;
		final AudioItem	val$item;

		Audio55643ShowTrackInfoRunnable(Audio55643 audio55643, AudioItem audioitem) {
			this$0 = audio55643;
			val$item = audioitem;
		}

		@Override
		public final void run() {
			// Same as the info callback but with no track details. Only the item's title and
			// description are filled in.
			this$0.removeDialog(3);
			this$0.infoTask = null;
			this$0.pendingItem = null;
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
