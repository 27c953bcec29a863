package com.mivorio.dev378700.app439881;

	final class Audio55643TrackInfoCallback implements
			TrackInfoCallback {
		final Audio55643	this$0;
		final AudioItem	val$item;

		Audio55643TrackInfoCallback(Audio55643 audio55643, AudioItem audioitem) {
			this$0 = audio55643;
			val$item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
			this$0.removeDialog(3);
			this$0.infoTask = null;
			this$0.pendingItem = null;
			this$0.trackInfoTitle = val$item.title;
			// With no info, artist, album and year are blank, leaving only the item's title and
			// description.
			if (trackinfo != null) {
				this$0.trackInfoArtist = trackinfo.artist;
				this$0.trackInfoAlbum = trackinfo.album;
				this$0.trackInfoYear = trackinfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			// Set before showDialog(2) so the dialog is built knowing track info is showing.
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
