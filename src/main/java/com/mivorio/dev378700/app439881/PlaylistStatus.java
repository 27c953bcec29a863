package com.mivorio.dev378700.app439881;

/**
 * Where a playlist manager's last load, expand or save request stands. The managers store it by
 * name() in their shared preferences and send it as a String extra, so callers read it back with
 * valueOf().
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
