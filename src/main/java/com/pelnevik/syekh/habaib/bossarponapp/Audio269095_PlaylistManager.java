/*
 * Loads, saves and expands a Playlist on an IntentService worker thread, choosing the work by the
 * action string of each incoming Intent. LOAD goes through loadPlaylist and a
 * Playlist.PlaylistLoader, EXPAND builds a Playlist.PlaylistExpander from four string-array
 * resources, and SAVE goes through savePlaylist. Every outcome is reported as a local broadcast.
 * Every status change passes through setStatus, which keeps the field and also writes it to shared
 * preferences so the static readStatus helpers can query it without a service instance. The static
 * currentPlaylist is shared state: LOAD and EXPAND replace it, and SAVE and EXPAND read it. CANCEL
 * is acted on in onStartCommand, so it reaches the loader or expander while earlier work is still
 * running.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269095_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service in the process; successful LOAD
     * and EXPAND replace it, and setCurrentPlaylist sets it from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Held in a field, not a local, so onStartCommand and onDestroy on the main thread can flag it
     * cancelled while the worker thread is inside load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Held in a field for the same reason as loader: onStartCommand and onDestroy call cancel() on
     * it while expand() runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand; checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Audio269095_PlaylistManager() {
        super("Audio269095_PlaylistManager");
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order, so LOAD, SAVE and
     * EXPAND never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME
                );
                // Without the extra, the limit is DEFAULT_FRESHNESS (one day); createLoadIntent
                // always puts 0, which loadPlaylist treats as no age limit.
                long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_FRESHNESS     // Max age limit
                );
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING through broadcastError.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(
                        filename, maxAge
                    );
                    // A CANCEL can arrive while loadPlaylist runs; if any of the three flags shows
                    // it, a playlist that was read is dropped and CANCELLED_LOADING is broadcast
                    // instead.
                    if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())
                    ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED
                                );
                                broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                                );
                                // Replaced before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename
                                );
                                broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id
                                );
                                localBroadcastManager.sendBroadcast(
                                    broadcastIntent
                                );
                            }
                        } else {
                            // Reached only when nothing was cancelled but loadPlaylist returned
                            // null.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED
                            );
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            // Carries whichever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(
                                EXTRA_STATUS,
                                status.name()
                            );
                            broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                filename
                            );
                            localBroadcastManager.sendBroadcast(
                                broadcastIntent
                            );
                        }
                    } else {
                        // currentPlaylist is left unchanged on cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // The filename extra goes into the broadcast only if it was present, because
                    // broadcastError skips null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist turns a
                // null playlist or a null or empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME
                );
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                int filesResId;
                int titlesResId;
                int descResId;
                int typesResId;
                boolean saveAfter;
                String filename;
                Playlist expandedPlaylist = null;
                Resources resources;
                // With no current playlist, there is nothing to expand, and the else branch
                // reports ERROR_EXPANDING with no playlist id.
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids of the string arrays to expand from
                    filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        NULL_RES_ID   // Default resource id
                    );
                    titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        NULL_RES_ID   // Default resource id
                    );
                    descResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        NULL_RES_ID   // Default resource id
                    );
                    typesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        NULL_RES_ID   // Default resource id
                    );
                    filename = intent.getStringExtra(
                        EXTRA_FILENAME
                    );
                    // Only the empty string is excluded here; a null filename with the flag set
                    // still gives true, and savePlaylist then reports ERROR_SAVING after the
                    // expansion.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    );
                    // Checked before any resource is read, so a CANCEL that arrived earlier skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand() runs so a concurrent CANCEL or
                            // onDestroy can reach it.
                            expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title
                            );
                            if (expander != null) {
                                // Each lookup uses the id from the intent, so all four id extras
                                // must name existing string-array resources; the default
                                // NULL_RES_ID of 0 names none.
                                String[] files = resources.getStringArray(
                                    filesResId
                                );
                                String[] titles = resources.getStringArray(
                                    titlesResId
                                );
                                String[] descriptions = resources.getStringArray(
                                    descResId
                                );
                                String[] trackTypes = resources.getStringArray(
                                    typesResId
                                );
                                // Carries the current playlist's description, category, author,
                                // version and shuffle mode into the expander before expand() runs.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expander.shuffleMode = playlist.shuffleMode;
                                // expand takes the four arrays as given, and build() on its result
                                // yields the new Playlist that replaces the current one below.
                                expandedPlaylist = expander.
                                    expand(
                                        files, titles,
                                        descriptions,
                                        trackTypes
                                    ).
                                    build();
                            }
                        }
                    }
                    // Cancellation wins over a result: if the expander was cancelled during
                    // expand(), the expanded playlist is discarded and currentPlaylist keeps the
                    // old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist. currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED
                            );
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id
                            );
                            localBroadcastManager.sendBroadcast(
                                broadcastIntent
                            );
                        }
                        // Runs after the EXPANDED broadcast, so listeners receive EXPANDED first
                        // and then SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(
                                expandedPlaylist, filename
                            );
                        }
                    } else {
                        // expandedPlaylist stays null when getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing needed
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while an
     * earlier intent is still being handled on the worker thread. The intent is still passed to
     * super, so it also reaches onHandleIntent later, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by writing its state directly, while the expander is
                // cancelled through its cancel() method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 means a playlist file of
     * any age is accepted.
     */
    static Intent createLoadIntent(
        Context context, String filename
    ) {
        Intent intent;
        intent = new Intent(
            Audio269095_PlaylistManager.ACTION_LOAD,
            null,
            context,
            Audio269095_PlaylistManager.class
        );
        intent.putExtra(
            Audio269095_PlaylistManager.EXTRA_FILENAME,
            filename
        );
        intent.putExtra(
            Audio269095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L
        );
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after cancellation, failure, staleness, a missing file
     * or an I/O error, and leaves the matching status behind. The null cases are what
     * onHandleIntent reports as NOT_LOADED.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so age is measured from the start of loading. Example:
                // timestamp 1 000, now 90 000 001 and maxAge 86 400 000 give age 89 999 001, which
                // exceeds maxAge, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status as LOADING, a failed one sets ERROR_LOADING;
                // both return null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0
                        || (age >= 0 && age <= maxAge)
                    ) {
                        // Not too old or age unlimited
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation, so it can receive a playlist that is then reported as
                        // CANCELLED_LOADING and never becomes currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last change made by any
     * instance; UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString(
                "STATUS",
                PlaylistStatus.UNKNOWN.name()
            );
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components install the playlist that SAVE and EXPAND will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports success as a SAVED broadcast carrying the filename and failure as a broadcastError
     * with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's check of the SAVING status is what keeps
            // this save from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        BROADCAST_PLAYLIST_SAVED
                    );
                    broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT
                    );
                    broadcastIntent.putExtra(
                        EXTRA_FILENAME,
                        filename
                    );
                    localBroadcastManager.sendBroadcast(
                        broadcastIntent
                    );
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writes the field and the preference together; commit() is synchronous, so readStatus
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings;
        settings = this.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so each caller sets the status first; either identifier is
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            BROADCAST_ERROR
        );
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        broadcastIntent.putExtra(
            EXTRA_STATUS,
            status.name()
        );
        if (filename != null) {
            broadcastIntent.putExtra(
                EXTRA_FILENAME,
                filename
            );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlistId
            );
        }
        localBroadcastManager.sendBroadcast(
            broadcastIntent
        );
    }

    /**
     * Returns the shared static playlist, which may be null before any load, expansion or
     * setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes through readStatus rather than the field, so it works from any ContextWrapper without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting new work while a load or expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same persisted check as isLoadingOrExpanding, but for saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate so it exists before the first onHandleIntent sends a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not cancel a save;
        // a load still pending or running is cancelled.
        if (this.status != PlaylistStatus.SAVING
            && loader != null
        ) {
            if (loader != null
                && (loader.isPending() || loader.isRunning())
            ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only while pending or running, so a finished expansion is left
        // as it is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Public action, extra and broadcast names that callers and receivers match against.
     */
    public static final String ACTION_LOAD;
    public static final String ACTION_SAVE;
    public static final String ACTION_EXPAND;
    public static final String ACTION_CANCEL;
    public static final String PREFS_NAME;
    public static final String EXTRA_FILENAME;
    public static final String EXTRA_MAX_AGE_MILLISECS;
    public static final String BROADCAST_PLAYLIST_LOADED;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_PLAYLIST_SAVED;
    public static final String BROADCAST_PLAYLIST_EXPANDED;
    public static final String EXTRA_STATUS;
    public static final String EXTRA_PLAYLIST_ID;
    public static final String BROADCAST_ERROR;

    /**
     * Shared by all action and broadcast names; getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX;

    /**
     * Keys for the EXPAND extras, read only inside this class.
     */
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * Default for missing resource-id extras.
     */
    private static final int NULL_RES_ID;

    /**
     * Default max age for LOAD when the intent has no max-age extra.
     */
    private static final long DEFAULT_FRESHNESS;
    static {
        // Actions and broadcasts are built on this prefix; PREFS_NAME is the same string without
        // the trailing dot, and the extra keys use their own fixed strings.
        ACTION_PREFIX = "com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.";
        PREFS_NAME = "com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager";

        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        EXTRA_FILENAME = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

        EXTRA_STATUS = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.PLAYLIST_ID";
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


        // Resource ids of the string arrays to expand from
        EXTRA_FILES_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        // To save an expanded playlist
        EXTRA_SAVE_AFTER_EXPANDING = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        NULL_RES_ID = 0;
        // 24 × 60 × 60 × 1000 = 86 400 000 milliseconds, one day.
        DEFAULT_FRESHNESS = 86400000L;
    }

}
