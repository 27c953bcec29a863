/*
 * Takes a track-info lookup result for one item, clears the pending lookup on audio, fills its
 * track-info fields and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app439881;

final class AudioTrackInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio55668 audio;

  AudioTrackInfoCallback(final Audio55668 audio, final AudioItem item) { this.audio = audio; this.item = item; }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier lookup are not shown.
    if (result!=null) {
      audio.trackInfoArtist = result.artist;
      audio.trackInfoAlbum = result.album;
      audio.trackInfoYear = result.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Shoutcast text is always cleared, and the scroll position resets to the top.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
