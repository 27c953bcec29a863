package com.mivorio.dev378700.app439881;

    final class AudioItemDownloadListener implements RemoteInfoTask.DownloadListener {
        private final Audio55671 audio;
        private final AudioItem item;

        AudioItemDownloadListener(Audio55671 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override // com.mivorio.dev378700.app439881.RemoteInfoTask.DownloadListener
        public final void onInfoDownloaded(TrackInfo2 trackInfo2) {
            Audio55671.applyTrackInfo(this.audio, this.item, trackInfo2);
        }

        @Override // com.mivorio.dev378700.app439881.RemoteInfoTask.DownloadListener
        public final void onError(String str, int i) {
            // Only codes -3 and -1 record the message. Any other code leaves trackError as it was.
            if (i == -3 || i == -1) {
                this.audio.trackError = str;
            }
        }
    }
