/*
 * Plain constants: loading, expanding and saving each get an in-progress value, outcome values and
 * an error value.
 */
package com.evretec.slapping.sounds;

/**
 * What the playlist manager did last, as it stores and broadcasts it.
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
