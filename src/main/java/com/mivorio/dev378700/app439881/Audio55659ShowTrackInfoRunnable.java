/*
 * Replaces the owner's track info with the item's title and description, blanks every other field,
 * and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class Audio55659ShowTrackInfoRunnable implements Runnable {
    final Audio55659 owner;
    final AudioItem item;
    
    @Override
    public final void run() {
        // Fallback with no track data: only the item's title and description are shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        // The Shoutcast field is blanked too, because this path has no stream data.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
    Audio55659ShowTrackInfoRunnable(final Audio55659 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
