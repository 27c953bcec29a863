/*
 * Does the same for an Audio55653 owner: closes dialog 3, clears the pending task and item, and
 * opens dialog 2 with only the item's title and description.
 */
package com.mivorio.dev378700.app439881;

final class Audio55653ShowTrackInfoRunnable implements Runnable {
final Audio55653 owner;
final AudioItem item;
    Audio55653ShowTrackInfoRunnable(Audio55653 audio55653,AudioItem item){
        this.owner = audio55653;
        this.item = item;
    }
@Override
public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Blanked so that no earlier track's values show.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
}
}
