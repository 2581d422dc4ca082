/*
 * Lists the outcomes a playlist operation can report: in progress, success and failure for
 * loading, saving and expanding; FRESH and STALE for a load; and cancels of a load or an
 * expansion.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

/**
 * Status of the playlist service's last operation.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
