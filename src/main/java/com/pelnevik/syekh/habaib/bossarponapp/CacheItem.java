/*
 * A plain mutable holder with public fields. A fresh item is NONE, not pinned, has an empty path
 * and zero progress.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * One entry of an AudioCacheMap: its status, whether its file is kept on disk (pinned) and where.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String path = "";
    public int progress;

    /**
     * Returns a new instance on every call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
