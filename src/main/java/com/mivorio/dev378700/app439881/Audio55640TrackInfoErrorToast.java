package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55640TrackInfoErrorToast implements Runnable {
    final Audio55640 this$0;

    Audio55640TrackInfoErrorToast(Audio55640 audio55640) {
    	this$0 = audio55640;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
