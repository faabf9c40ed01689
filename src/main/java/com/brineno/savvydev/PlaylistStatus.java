/*
 * Names the phases of loading, expanding and saving a playlist, with the in-progress, done, error
 * and cancelled outcome of each.
 */
package com.brineno.savvydev;

/**
 * The step a playlist manager is at, or how its last step ended. The managers store the name in
 * shared preferences and send it in broadcasts, and readers use valueOf, so names must not
 * change.
 */
public enum PlaylistStatus
{
	UNKNOWN,

	LOADING,
	/** Loaded, and not older than the maximum age. */
	FRESH,
	/** The saved playlist is older than the maximum age (or dated in the future). */
	STALE,
	/** No saved playlist file. */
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
