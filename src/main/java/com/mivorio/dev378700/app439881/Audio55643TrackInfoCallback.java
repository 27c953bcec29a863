/*
 * Callback for Audio55643 that removes dialog 3 and clears infoTask and pendingItem. It then fills
 * the track-info fields from the item and the TrackInfo result and opens dialog 2 at scroll 0.
 */
package com.mivorio.dev378700.app439881;

	final class Audio55643TrackInfoCallback implements
			TrackInfoCallback {
		final Audio55643	owner;
		final AudioItem	item;

		Audio55643TrackInfoCallback(Audio55643 audio55643, AudioItem audioitem) {
			owner = audio55643;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			owner.removeDialog(3);
			owner.infoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			// A null result leaves artist, album and year empty instead of skipping the dialog.
			if (trackinfo != null) {
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				owner.trackInfoYear = trackinfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
