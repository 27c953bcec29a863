package com.mivorio.dev378700.app439881;

final class Audio55640TrackInfoResultHandler implements TrackInfoCallback {
    final Audio55640 this$0;
    final AudioItem val$item;

    Audio55640TrackInfoResultHandler(Audio55640 audio55640, AudioItem audioitem) {
    	this$0 = audio55640;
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
