/*
 * Three request kinds, load, expand and save, each with an in-progress state and its outcomes;
 * renaming a constant orphans any value already stored by name.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * Where a playlist manager's last load, expand or save request stands; kept in its preferences by
 * name so the screens can poll it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
