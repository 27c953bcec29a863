/*
 * Removes dialog 3 from the owning Audio55667 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55667TrackInfoErrorRunnable implements Runnable
{
	Audio55667TrackInfoErrorRunnable(final Audio55667 audio55667) { owner = audio55667; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio55667 owner;
}
