package com.mivorio.dev378700.app439881;

import android.content.Context;

/**
 * The player settings the screens read when they start. There is no settings screen, so every
 * screen gets the one player AudioService has.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
