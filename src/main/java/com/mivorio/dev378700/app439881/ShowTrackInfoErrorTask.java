/*
 * A Runnable that closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

    final Audio55647 owner;

    ShowTrackInfoErrorTask(Audio55647 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
