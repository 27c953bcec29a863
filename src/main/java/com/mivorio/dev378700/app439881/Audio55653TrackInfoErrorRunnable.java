/*
 * Runs when track info cannot be fetched for the Audio55653 activity: dialog 3 is removed and a
 * long error toast is shown.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55653TrackInfoErrorRunnable implements Runnable {
final Audio55653 owner;
Audio55653TrackInfoErrorRunnable(Audio55653 activity){
super();
this.owner = activity;
}
@Override
public final void run() {
    this.owner.removeDialog(3);
    // The pending dialog is removed first. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
}
}
