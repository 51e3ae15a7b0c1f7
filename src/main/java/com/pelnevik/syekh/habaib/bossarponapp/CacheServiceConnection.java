/*
 * Declares the calls a bound client makes on the cache, with every item keyed by the URI it comes
 * from, plus a listener for status changes.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface CacheServiceConnection {
    interface StatusListener {
        /**
         * Reports one item's new state; the item is named by its source URI.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    void ensureLoaded(String filename);

    void switchFile(String filename);

    CacheItem getItem(String fromUri);

    boolean isLoaded(String fromUri);

    boolean isPresent(String fromUri);

    String getPath(String fromUri);

    boolean downloadItem(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    void setItemFlag(String fromUri, boolean present);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemProgress(String fromUri, int progress);
}
