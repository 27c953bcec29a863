/*
 * Receives loaded tags for one item and shows them in dialog 2. Dialog 3 is removed and
 * resetTrackInfo runs before any field is set.
 */
package com.mivorio.dev378700.app439881;

final class Audio55666TrackInfoCallback 
	implements TrackInfoCallback {

	final Audio55666 owner;
	final AudioItem item;
	Audio55666TrackInfoCallback(final Audio55666 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
		public final void onTrackInfo(TrackInfo info) {
	    owner.removeDialog(3);
	    owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
	    // With no info, artist, album and year are blank. Title and description always come from
	    // the item.
	    if ( info != null ) {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
	    } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    }
	    // Shoutcast is cleared on every call, so a value left from an earlier dialog is not shown
	    // again.
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    // The flag is set before showDialog(2), so it is already true when dialog 2 is shown.
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
	
}
