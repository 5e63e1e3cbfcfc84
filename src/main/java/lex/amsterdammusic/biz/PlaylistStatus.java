/*
 * Load, expand and save steps, each with its outcomes, plus UNKNOWN when no step is recorded.
 */
package lex.amsterdammusic.biz;

/** What Audio46037_PlaylistManager last did, kept in its shared preferences. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
