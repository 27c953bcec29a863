/*
 * Closes progress dialog 3 on the owner activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55661TrackInfoErrorRunnable implements Runnable {
  final Audio55661 owner;

  Audio55661TrackInfoErrorRunnable(Audio55661 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
