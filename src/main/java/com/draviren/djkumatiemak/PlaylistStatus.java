package com.draviren.djkumatiemak;

/**
 * What a playlist manager last did, kept in its preferences under "STATUS".
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * Loading, expanding and saving each have a running state and an error end; loading and
	 * expanding can also end cancelled.
	 */
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	NOT_FOUND,
	STALE,
	FRESH,
	EXPANDING,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_SAVING
}
