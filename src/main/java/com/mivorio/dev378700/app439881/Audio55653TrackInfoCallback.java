package com.mivorio.dev378700.app439881;

final class Audio55653TrackInfoCallback implements TrackInfoCallback {
final Audio55653 this$0;
final AudioItem val$item;
Audio55653TrackInfoCallback(Audio55653 activity, AudioItem item){
super();
this.this$0 = activity;
this.val$item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still shows the dialog, with artist, album and year blanked so no values from
    // an earlier track remain.
    if(trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
}
}
