/*
 * Resets the track-info state of an Audio55668 for one AudioItem: it removes dialog 3, clears the
 * pending task and item, takes title and description from the item, blanks the other fields and
 * scroll position, then shows dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class AudioTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio55668 audio;

  AudioTrackInfoRunnable(final Audio55668 audio, final AudioItem item) { this.audio = audio; this.item = item; }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
