/*
 * Closes the owner's loading dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55664TrackInfoErrorTask implements Runnable { 

	final Audio55664 owner;
	
    Audio55664TrackInfoErrorTask(Audio55664 owner) { 
    	this.owner = owner;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info
        owner.removeDialog(3);
        
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
