package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55653TrackInfoErrorRunnable implements Runnable {
final Audio55653 this$0;
Audio55653TrackInfoErrorRunnable(Audio55653 activity){
super();
this.this$0 = activity;
}
@Override
public final void run() {
    this.this$0.removeDialog(3);
    // The pending dialog is removed first. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
}
}
