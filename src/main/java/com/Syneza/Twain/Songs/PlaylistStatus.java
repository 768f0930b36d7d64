/*
 * Values come in groups for loading, expanding and saving; renaming one changes the name stored
 * for it.
 */
package com.Syneza.Twain.Songs;

/**
 * What the playlist service is doing or last did; stored by name in its shared preferences.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
