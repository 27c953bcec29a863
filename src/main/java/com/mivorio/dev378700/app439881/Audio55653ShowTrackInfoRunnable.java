package com.mivorio.dev378700.app439881;

final class Audio55653ShowTrackInfoRunnable implements Runnable {
final Audio55653 this$0;
final AudioItem val$item;
    Audio55653ShowTrackInfoRunnable(Audio55653 audio55653,AudioItem val$item){
        this.this$0 = audio55653;
        this.val$item = val$item;
    }
@Override
public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    // Fallback with only the item's title and description. The other fields are emptied so nothing
    // from an earlier track shows.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
}
}
