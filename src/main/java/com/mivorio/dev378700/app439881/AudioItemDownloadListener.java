/*
 * Links a track-info lookup to one item on an Audio55671 screen. Each answer goes to the screen's
 * showTrackInfo together with that item. The error string is stored in the screen's lastBadHtml
 * for some error codes and dropped for others.
 */
package com.mivorio.dev378700.app439881;

    final class AudioItemDownloadListener implements Callbacks.AudioSelectionListener {
        private final Audio55671 audio;
        private final AudioItem item;

        AudioItemDownloadListener(Audio55671 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override // com.mivorio.dev378700.app439881.Callbacks.AudioSelectionListener
        public final void onTrackInfo(TrackInfo2 trackInfo2) {
            // The item given at construction travels with every answer.
            this.audio.showTrackInfo(this.item, trackInfo2);
        }

        @Override // com.mivorio.dev378700.app439881.Callbacks.AudioSelectionListener
        public final void onError(String str, int i) {
            // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml as it was.
            if (i == -3 || i == -1) {
                this.audio.lastBadHtml = str;
            }
        }
    }
