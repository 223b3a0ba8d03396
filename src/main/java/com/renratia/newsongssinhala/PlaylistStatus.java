/*
 * Names the stages a playlist manager's loading, expanding and saving go through, and how each one
 * ended.
 */
package com.renratia.newsongssinhala;

/**
 * What a playlist manager is doing or last did; kept in its shared preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	STALE,
	NOT_FOUND,
	FRESH,
	EXPANDING,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_SAVING
}
