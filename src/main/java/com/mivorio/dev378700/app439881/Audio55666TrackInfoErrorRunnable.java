/*
 * Handles a failed tag load. Dialog 3 is removed, and a long toast reports the failure instead of
 * opening the info dialog.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55666TrackInfoErrorRunnable implements Runnable {

	final Audio55666 owner;
	Audio55666TrackInfoErrorRunnable(final Audio55666 owner) {
	    this.owner = owner;
	}
	
	@Override
	public final void run() {
	    owner.removeDialog(3);
	    Toast.makeText(
	    		owner, 
	    		R.string.unable_to_get_track_info, 
	    		Toast.LENGTH_LONG)
	    	.show();
	}
}
