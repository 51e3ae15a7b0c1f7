/*
 * Keeps per-URI CacheItem state for one cache file behind the map's own monitor. Setters create an
 * entry on first use, while getters hand back CacheItem.empty() for unknown URIs without storing
 * it. writeTo and readFrom carry the entries to and from a cache file, and createPath names the
 * local file for a URI.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by source URI. Every method may be called from any thread;
 * statusListener hears each setStatus, outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared by every user of EMPTY, so anything set on it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile, so a listener set on one thread is seen by a thread calling setStatus without
     * taking the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheServiceConnection.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The caller holds the lock.
    private CacheItem item(final String uri) {
        // Stores the new entry, so after any setter contains answers true for that URI.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /** Copies the other map's entries into this one; they replace entries under the same URI. */
    public void mergeFrom(final AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Only one lock is held at a time: other's entries are copied under its lock, then added
        // under this one, so the two monitors are never nested. The copy is shallow, so both maps
        // then share the same CacheItem objects, and a later setter on either map changes both.
        synchronized (other) {
            copy = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        // Unknown URIs are not stored, so reading a status, path or pinned flag never makes
        // contains true.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(final String uri, final CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        // The listener is read once into a local, so a concurrent reset to null cannot cause a
        // call on null; it runs after the lock is released, so it may call back into this map.
        CacheServiceConnection.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public CacheItem.CacheState getStatus(final String uri) {
        return getItem(uri).state;
    }

    public synchronized void setPresent(final String uri, final boolean present) {
        item(uri).pinned = present;
    }

    public boolean isPresent(final String uri) {
        return getItem(uri).pinned;
    }

    public String getPath(final String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(final String uri, final String path) {
        item(uri).path = path;
    }

    public synchronized void setProgress(final String uri, final int progress) {
        item(uri).progress = progress;
    }

    /** The downloads go to the app's own external files (its internal files while there are none). */
    public String getDirectory() {
        File dir = ConnectivityUtil.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when external storage is unavailable; the Music folder
        // under the internal files directory is then used.
        return (dir != null ? dir : new File(ConnectivityUtil.context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getAbsolutePath();
    }

    /** A file in getDirectory() named after the URI, e.g. "1a2b3c_track.mp3". */
    public String createPath(final String uri) {
        // The hex hashCode prefix keeps two URIs that end in the same file name apart; a negative
        // hash gives eight digits, e.g. -1 becomes ffffffff.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    synchronized void writeTo(final DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry the URI, the state's name, the pinned flag
        // and the path, each string with writeUTF's length prefix. progress is not written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.path);
        }
    }

    /** Adds the entries read from the stream; entries this map already holds are kept. */
    synchronized void readFrom(final DataInputStream in) throws IOException {
        // A count of zero or less reads no entries.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = CacheItem.empty();
            // valueOf needs the exact constant name that writeTo stored, since it is
            // case-sensitive.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.path = in.readUTF();
            // Every field is read even for a URI that is already present, so the stream stays
            // aligned for the next entry.
            if (!items.containsKey(uri)) {
                items.put(uri, item);
            }
        }
    }
}
