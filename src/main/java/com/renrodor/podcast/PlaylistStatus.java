package com.renrodor.podcast;

/**
 * What the playlist manager last did, or is doing, with the playlist.
 */
public enum PlaylistStatus {
	NONE,
	LOADING,
	LOADED,
	NOT_LOADED,
	SAVING,
	SAVED,
	EXPANDING,
	EXPANDED,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING
}
