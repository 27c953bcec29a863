/*
 * Callback that closes dialog 3, clears the owner's pending lookup and fills the track info fields
 * from the item and the result before showing dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Audio55644 owner;
    final AudioItem item;

    TrackInfoResultHandler(Audio55644 audio55644, AudioItem audioitem) {
    	owner = audio55644;
    	item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank, the same
        // as ResetTrackInfoTask.
        if(trackinfo != null) {
          owner.trackInfoArtist = trackinfo.artist;
          owner.trackInfoAlbum = trackinfo.album;
          owner.trackInfoYear = trackinfo.year;
        } else {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked here whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
