/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio55670 owner;
	
	TrackInfoFailureTask(Audio55670 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
