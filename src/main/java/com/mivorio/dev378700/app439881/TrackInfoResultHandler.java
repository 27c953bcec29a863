package com.mivorio.dev378700.app439881;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Audio55644 this$0;
    final AudioItem val$item;

    TrackInfoResultHandler(Audio55644 audio55644, AudioItem audioitem) {
    	this$0 = audio55644;
    	val$item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        // Title and description always come from the item. With a null trackinfo, artist, album
        // and year are blanked, and the shoutcast field is always cleared.
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null) {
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
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}

}
