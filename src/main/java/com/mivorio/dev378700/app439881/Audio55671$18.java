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
            Audio55671.clearDialogState(this.audio);
            Audio55671.resetPlaybackDisplay(this.audio);
            this.audio.itemTitle = this.item.title;
            this.audio.infoTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoExtra = "";
            this.audio.itemPath = this.item.path;
            Audio55671.refreshTrackViews(this.audio);
            this.audio.trackInfoLoaded = true;
            this.audio.showDialog(2);
        }
    }
