package com.mivorio.dev546104.app982002;

/**
 * State of a screen's playlist as the playlist managers report it; persisted by name.
 */
public enum PlaylistStatus {
	/**
	 * Constants are persisted by name, so renaming or removing one breaks stored values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
