/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reporting each
 * outcome through local broadcasts and a status string kept in shared preferences. A load reads a
 * file through Playlist.PlaylistLoader, rejects it if too old, and publishes it in the static
 * loadedPlaylist. Expand and save work only from that static playlist, so a successful load, or a
 * call to setLoadedPlaylist, must come first. Cancel intents are acted on in onStartCommand on the
 * main thread while the worker is busy, and the worker checks the cancel flags after each long
 * step.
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

public class Audio428969_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared by every instance in
     * the process; expand and save read it rather than taking a playlist in their intent.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name below is built from this prefix, so receivers can match them
     * with the same strings.
     */
    public static String getActionPrefix() {
        return "com.pelnevik.syekh.habaib.bossarponapp" + ".Audio428969.PlaylistManager.";
    }

    private static String getBroadCastActionPrefix() {
        return getActionPrefix() + "broadcast.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BCAST_PLAYLIST_LOADED = getBroadCastActionPrefix() + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = getBroadCastActionPrefix() + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = getBroadCastActionPrefix() + "PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = getBroadCastActionPrefix() + "PLAYLIST_SAVED";
    private static final String BCAST_ERROR = getBroadCastActionPrefix() + "ERROR";

    // Extras use a prefix without the "Audio428969" part
    private static final String EXTRA_PREFIX = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This preferences file holds only the STATUS key, written by setStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager";
    private static final String STATUS = "STATUS";


    public Audio428969_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio428969_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving because savePlaylist reuses playlistLoader for the
        // save, and marking it cancelled there would target the save rather than a load.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio428969_PlaylistManager.ACTION_LOAD, null, context, Audio428969_PlaylistManager.class);
        intent.putExtra(Audio428969_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the 24-hour default instead.
        intent.putExtra(Audio428969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents arrive here one at a time, in the order they were started, on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000/*24hrs*/);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading so that a cancel arriving mid-load discards the result
                // even if loading finished.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers the stale, not-found, failed and IO-error cases;
                // loadPlaylist has already set the matching status, which the broadcast carries.
                if (playlist != null) {
                    notifyPlaylistLoaded(filename, playlist);
                } else {
                    notifyPlaylistNotLoaded(filename);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last published playlist, not from anything in
                // the intent.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean save = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is read unless the filename is empty; with a null filename it is
                // still read, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else
                    playlist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService and listeners learn of the expanded playlist before the save
                    // starts, so EXPANDED is broadcast before the status moves on to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    notifyPlaylistExpanded(playlist);
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Sets the status early so that isSavingOrExpanding reports true at once;
                // savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Already processed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null whenever the playlist is cancelled, failed, stale or unreadable, and returns
     * the playlist only when the status ends as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age of the stored playlist at the moment loading began. Example: start
                    // 100,000,000 and timestamp 10,000,000 give 90,000,000 ms, which exceeds the
                    // 86,400,000 default, so the result is STALE. A negative age, meaning a
                    // timestamp later than now, is also stale.
                    long duration = start - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0L)
                            && ((duration < 0L) || (duration > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, apart from other IO errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field first because broadcastError and notifyPlaylistNotLoaded read it right
     * after. commit writes synchronously, which is acceptable because callers run on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers report the last persisted status, which stays as written even after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sending, so a receiver that calls getLoadedPlaylist on this
            // broadcast sees the new playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers which step failed or was cancelled; filename and playlist
     * id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Makes a new expander with the loaded playlist's id and title and copies its other metadata.
     * It then reads the four string arrays from the given resource ids and builds a new Playlist
     * from them. Returns null only when the playlist or resources are missing.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                          int filesId,
                                          int titlesId,
                                          int descriptionsId,
                                          int trackTypesId) {

        Resources res;
        String[] files = null, titles = null, descriptions = null, trackTypes = null;
        if (playlist != null && (res = getResources()) != null) {
            // Stored in the field so onStartCommand and onDestroy can cancel it while expand runs.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null) {
                files = res.getStringArray(filesId);
                titles = res.getStringArray(titlesId);
                descriptions = res.getStringArray(descriptionsId);
                trackTypes = res.getStringArray(trackTypesId);
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;
                playlistExpander.author = playlist.author;
                playlistExpander.version = playlist.version;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                return playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load-time loader, so a cancel during the save reaches this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException. Each of these
        // ends with ERROR_SAVING and an error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents will use, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
