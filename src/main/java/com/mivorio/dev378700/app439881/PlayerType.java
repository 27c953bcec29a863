package com.mivorio.dev378700.app439881;

/**
 * The kind of player a screen asks for. The screens only keep the value that
 * PodcastPreferences.getPlayerType returns; AudioService always streams through MediaPlayer.
 */
public enum PlayerType {
	STREAM
}
