/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55646TrackInfoErrorRunnable
  implements Runnable
{
  final Audio55646 owner;

  Audio55646TrackInfoErrorRunnable(Audio55646 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
