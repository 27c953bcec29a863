package com.mivorio.dev378700.app439881;

final class Audio55653$17 implements TrackInfoCallback {
final Audio55653 this$0;
final AudioItem val$item;
Audio55653$17(Audio55653 activity, AudioItem item){
super();
this.this$0 = activity;
this.val$item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audio55653.clearTrackInfoState(this.this$0);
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
    Audio55653.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    // The views are refreshed and the layout updated before the dialog opens.
    Audio55653.updateTrackInfoLayout(this.this$0);
    this.this$0.showDialog(2);
}
}
