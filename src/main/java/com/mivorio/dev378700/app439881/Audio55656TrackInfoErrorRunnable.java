/*
 * Runnable that closes dialog 3 on the owning Audio55656 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev378700.app439881;

import android.widget.Toast;

final class Audio55656TrackInfoErrorRunnable
	implements Runnable
{
	final Audio55656 owner;

	Audio55656TrackInfoErrorRunnable(Audio55656 audio55656)
	{
		owner = audio55656;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
