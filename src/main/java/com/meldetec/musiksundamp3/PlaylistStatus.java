/*
 * Lists the states a playlist job can report, grouped as loading, expanding and saving, each with
 * its running state and its outcomes.
 */
package com.meldetec.musiksundamp3;

/**
 * Status of a playlist manager's last job. The names are stored in preferences and sent in
 * broadcasts, and valueOf reads them back, so they must not be renamed.
 */
public enum PlaylistStatus {
   UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
