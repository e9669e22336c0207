/*
 * The loading, expanding and saving stages, with their outcomes, that a playlist manager stores
 * and broadcasts.
 */
package com.galrivio.idresabkrquran;

/**
 * The status a playlist manager keeps in its preferences and sends with its broadcasts.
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
