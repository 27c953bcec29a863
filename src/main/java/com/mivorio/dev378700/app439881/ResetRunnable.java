/*
 * Opens the track-info dialog of Audio55671 from the item alone. It clears the pending lookup,
 * takes the title and description from the item, blanks every other tag, resets the scroll and
 * shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

    final class ResetRunnable implements Runnable {
        private final Audio55671 audio;
        private final AudioItem item;

        ResetRunnable(Audio55671 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override // java.lang.Runnable
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // The dialog opens at the top, not at the scroll position an earlier track left.
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
