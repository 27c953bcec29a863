package com.mivorio.dev378700.app439881;

    final class TrackInfoResultCallback implements TrackInfoCallback {
        private final Audio55671 audio;
        private final AudioItem item;

        TrackInfoResultCallback(Audio55671 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override // com.mivorio.dev378700.app439881.TrackInfoCallback
        public final void onTrackInfoResult(TrackInfo trackInfo) {
            // Dialog 2 opens even for a null result, with title, artist and album blanked. It
            // never shows values left from an earlier track.
            this.audio.removeDialog(3);
            Audio55671.clearDialogState(this.audio);
            this.audio.itemTitle = this.item.title;
            if (trackInfo != null) {
                this.audio.infoTitle = trackInfo.title;
                this.audio.infoArtist = trackInfo.artist;
                this.audio.infoAlbum = trackInfo.album;
            } else {
                this.audio.infoTitle = "";
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
            }
            // infoExtra is cleared on both paths.
            this.audio.infoExtra = "";
            this.audio.itemPath = this.item.path;
            Audio55671.refreshTrackViews(this.audio);
            this.audio.trackInfoLoaded = true;
            Audio55671.resetPlaybackDisplay(this.audio);
            this.audio.showDialog(2);
        }
    }
