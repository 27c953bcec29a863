package com.mivorio.dev378700.app439881;

    final class TrackInfoResultCallback implements TrackInfoCallback {
        private final Audio55671 audio;
        private final AudioItem item;

        TrackInfoResultCallback(Audio55671 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override // com.mivorio.dev378700.app439881.TrackInfoCallback
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 2 opens even for a null result, with artist, album and year blanked. It
            // never shows values left from an earlier track.
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // trackInfoShoutcast is cleared on both paths.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
