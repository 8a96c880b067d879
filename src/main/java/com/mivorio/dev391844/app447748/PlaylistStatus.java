package com.mivorio.dev391844.app447748;

/**
 * Where a playlist manager's last request stands. Stored by name in the manager's preferences
 * (key "STATUS") and sent in the STATUS extra, so the spellings must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED
}
