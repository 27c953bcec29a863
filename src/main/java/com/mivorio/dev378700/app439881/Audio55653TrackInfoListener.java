/*
 * Relays a track-info result for one item to the owning Audio55653's showTrackInfo; error codes -3
 * and -1 keep the given text in lastBadHtml.
 */
package com.mivorio.dev378700.app439881;

final class Audio55653TrackInfoListener implements Callbacks.AudioSelectionListener {
final Audio55653 owner;
final AudioItem item;
Audio55653TrackInfoListener(Audio55653 activity, AudioItem item){
super();
this.owner = activity;
this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo2 streamInfo) {
    this.owner.showTrackInfo(this.item, streamInfo);
}
@Override
public final void onError(String str, int code) {
    if(code == -3 || code == -1) {
        this.owner.lastBadHtml = str;
    }
}
}
