/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for one current cache file,
 * and coordinates the helper services that load, save, download into and update those files.
 * Clients reach it through the CacheServiceConnection methods or by starting it with ACTION_*
 * intents. Work is handed to AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater, and their local broadcasts come back to four inner receivers registered in
 * onCreate. Those receivers update the current map, rebroadcast BROADCAST_* events, and track
 * in-flight downloads in pendingDownloads and activeDownloads. When that count reaches zero they
 * save the map if it changed and drop the foreground notification. A static filename-to-map
 * registry is filled before a save starts and checked when a load completes.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through a LocalBinder and call the CacheServiceConnection
 * methods directly. Started clients use onStartCommand with the ACTION_* constants.
 */
public class AudioCacheService extends Service implements CacheServiceConnection {

    /**
     * onStartCommand dispatches on these actions. ACTION_START and ACTION_SET_ITEM do no work
     * beyond returning START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DELETE";

    /**
     * Every event is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process through LocalBroadcastManager see them.
     */
    public static final String BROADCAST_ERROR = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.broadcast.DELETED";

    /**
     * These extra keys are written into intents for the helper services and read back from their
     * broadcasts, so both sides must use the identical strings.
     */
    private static final String STATUS_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.STATUS";
    private static final String FILE_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.FILE";
    private static final String ERROR_MESSAGE_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.ERROR_MESSAGE";
    private static final String FILENAME_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.FILENAME";
    private static final String MERGE_AND_DELETE_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.MERGE_AND_DELETE";
    private static final String ACCEPT_HEADER_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.UNACCEPTABLE_MIME_TYPES";
    static final String FROM_URI_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI";
    private static final String TO_PATH_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.TO_PATH";
    private static final String TIMESTAMP_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.TIMESTAMP";
    private static final String PROGRESS_BYTES_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.TOTAL_BYTES";
    private static final String OVERWRITE_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.OVERWRITE";
    public static final String ONLY_IF_CHANGED_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.ONLY_IF_CHANGED";
    public static final String AUTOPLAY_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY_INTENT";
    public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.pelnevik.syekh.habaib.bossarponapp.extra.AUDIO_CACHE_FILENAME";

    /**
     * Name of the file whose save is in flight. startSaver refuses a second save under the same
     * name until a SAVED, CANCELLED or ERROR result resets it to "". It stays null until onCreate
     * sets it.
     */
    private String savingFilename;
    /**
     * Name of the file whose normal load is in flight. loadFile will not restart a load for this
     * name until a loader result clears it.
     */
    private String loadingFilename;
    /**
     * File the current map belongs to; "" means none has been chosen. download stamps it on each
     * FileDownloader intent so results can be matched to the map that is still current.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the current save to end. The saver receiver starts it after any save
     * outcome, and loadFile clears it when it starts that name directly.
     */
    private String queuedFilename = "";
    /**
     * Time the last matching SAVED result arrived. hasChanged compares it with lastChangeMillis.
     */
    private long lastSaveMillis;
    /**
     * Stamped on every status change and after each load or merge. For example, a change at 1500
     * after a save at 1200 makes hasChanged true, while a save at 1700 makes it false again.
     */
    private long lastChangeMillis;
    /**
     * Static, so the registry outlives any one service instance. It stays null until the first
     * registerMap, and findMap allows for that.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When non-null, it is told about each status change after the local broadcast has been sent.
     */
    private CacheServiceConnection.StatusListener listener;

    /**
     * Null or empty names are ignored. A null map removes the name's entry, so registerMap("a",
     * null) unregisters "a" and registerMap("a", m) replaces any earlier map for it.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename,  map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap findMap(final String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * Stores the flag "notfound_<filename>" in the private "AudioCacheService" preferences.
     * ensureLoaded reads it and skips any file that carries it. This class only ever sets the flag
     * to true.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * startSaver still drops the request if the name is empty or a save of that name is already
     * running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The saver intent carries only the file name, so the map reaches the saver only through the
     * static registry. It is registered before the start for that reason. startForegroundService
     * requires the started service to call startForeground promptly on Android O and later.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra(FILENAME_EXTRA, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for the name, a fresh empty map is created, registered and loaded.
     * Otherwise the registered map is adopted, and this service's listeners are attached to it.
     * With keepExisting, the entries of the previous in-memory map are merged into the adopted map
     * first.
     */
    private void setCurrentFile(final String filename, final boolean keepExisting) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = mapChangeListener;
            registerMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = mapChangeListener;
            // Merging is skipped when both references are the same object, because a map would
            // otherwise merge into itself.
            if (keepExisting && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // This is set after loadFile starts, but the load result only arrives later by broadcast.
        // By then the name matches, and the loader receiver ignores non-merge results for any file
        // that is no longer current.
        currentFilename = filename;
    }

    /**
     * Reports the outcome of deletions made by the map itself, either as BROADCAST_DELETED or as
     * an error carrying the localized unable-to-delete message for the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String fromUri, final String toPath, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Instance initializers run in textual order, so mapListener, declared above, is already set
     * here. mapChangeListener is declared below, so onCreate attaches it instead.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Strictly greater: a change stamped in the same millisecond as the save does not count as
     * unsaved.
     */
    private boolean hasChanged() {
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Stamps lastChangeMillis so the next saveIfChanged writes the map. It then publishes the
     * change locally and forwards it to the optional listener.
     */
    private CacheServiceConnection.StatusListener mapChangeListener = new CacheServiceConnection.StatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, not as the enum itself.
            intent.putExtra(STATUS_EXTRA, status.name());
            intent.putExtra(FILE_EXTRA, fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * URIs started by download or reported DOWNLOADING for the current map. The set is kept null
     * when empty, so every removal site resets it to null and isPending checks for null. ArraySet
     * ignores duplicate adds.
     */
    private Set<String> pendingDownloads;

    private void addPending(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(final String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private NotificationManager notificationManager;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private NotificationCompat.Builder notificationBuilder;
    /**
     * The builder is created once and reused, so each progress update rebuilds the same
     * notification. setOnlyAlertOnce keeps those updates silent. Content text set by one build
     * stays until the next one changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Number of downloads started by download() that have not reported an end yet. Each terminal
     * broadcast that counts decrements it, it is clamped at 0, and reaching 0 triggers a save and
     * stopForeground.
     */
    private int activeDownloads;

    // Returns the part of the path after the last '/' (or '\' if there is no '/').
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        // Example: "dir/sub/song.mp3" gives index 7 and "song.mp3". "C:\x\y.ogg" has no '/', so
        // the backslash index gives "y.ogg". "song.mp3" is returned unchanged.
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * The current map is saved under the given name, whichever file that map was loaded from.
     */
    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    final void  broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no message extra and an empty FILE_EXTRA, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String filename, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        intent.putExtra(FILE_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void  broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty names, and the name already loading, are ignored. The loader is started with
     * startService, not as a foreground service. A matching queuedFilename is cleared so that the
     * end of a save does not load the same file a second time.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * AUDIO_CACHE_FILENAME_EXTRA echoes the currentFilename stamped when the download started.
     * isCurrentCache is true only if that file is still current. A result for another file is
     * still applied when the current map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));
            // This is a separate if, followed by an if/else chain that starts with DOWNLOADED.
            // Because the action strings differ, at most one branch runs per broadcast.
            if ("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending here as well, so a download that announces itself
                    // is counted when its terminal result arrives. If download() already added it,
                    // the set keeps a single copy.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(FROM_URI_EXTRA, fromUri);
                    downloadingIntent.putExtra(TO_PATH_EXTRA, toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isUpdate = false;
                    // The current map is changed only when the download belongs to the current
                    // file or the map already holds the URI.
                    if (isCurrentCache || cache.contains(fromUri)) {
                        isUpdate = true;
                        String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                        cache.setPresent(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only on this path, right after the item is marked present
                        // and downloaded.
                        if (intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // isUpdate decides whether this completion counts against activeDownloads.
                        // It does for current-file downloads and for other-file downloads still
                        // pending here. Example: a download started under file A finishes after a
                        // switch to B, B's map holds the URI, and the URI is not pending. The map
                        // is updated but the counter is left alone.
                        if (!isCurrentCache && !isPending(fromUri)) {
                            isUpdate = false;
                        }
                        // The pending entry is removed only after isPending was read above.
                        // Removing it first would make every other-file completion skip the
                        // decrement.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isUpdate) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save runs before stopForeground, while the service is still
                                // in the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                        // The updater is started only when the target file name, the URI and the
                        // path are all non-empty.
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every extra carries AUTOPLAY_EXTRA and AUTOPLAY_INTENT_EXTRA
                            // to the updater, and its SAVED broadcast fires the autoplay intent in
                            // AudioCacheUpdaterReceiver, unless it was fired above for this map.
                            updaterIntent.putExtras(intent.getExtras());
                            if (cache.contains(fromUri)) {
                                updaterIntent.removeExtra(AUTOPLAY_EXTRA);
                            }
                            // The target file and the URI and path under the updater's own KEY and
                            // PATH keys come back on its SAVED broadcast, where
                            // AudioCacheUpdaterReceiver reads them.
                            updaterIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                            updaterIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PATH", toPath);
                            // The updater is started as a foreground service, so it must enter the
                            // foreground promptly on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    // Missing extras default to 0. The byte counts are cast to int for
                    // setProgress, with the total as the maximum. For example, 3,000,000 of
                    // 6,000,000 bytes shows a half-filled bar.
                    long progressBytes = intent.getLongExtra(AudioCacheService.PROGRESS_BYTES_EXTRA, 0);
                    long totalBytes = intent.getLongExtra(AudioCacheService.TOTAL_BYTES_EXTRA, 0);
                    String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                    String title = (toPath != null ? getFileName(toPath) : "");
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as startForeground in download, so the foreground
                    // notification is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    // The status is set for any matching URI, but the counter and pending set
                    // change only when the download belongs to the current file or was pending
                    // here.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
                    // A message-bearing error is rebroadcast without FILE_EXTRA. Without a
                    // message, the generic broadcastError is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are applied only for the name in savingFilename, and results for any other name are
     * ignored. Every outcome clears savingFilename so the next save can start, then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename)) {
                    // This stamps the time the result arrived, not the time the save began.
                    lastSaveMillis = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED comes in two modes. Merge-and-delete results come from ensureLoaded and fold another
     * file into the current map. Normal results complete loadFile for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then delete its file.
                        boolean savedChanges = false;
                        // A merge request for the current file itself is ignored, so the file is
                        // never deleted while it is current.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = findMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = mapChangeListener;
                                    // The current entries are merged into the loaded map, and that
                                    // map then becomes current under currentFilename. After this,
                                    // the other file's entries are kept only under the current
                                    // name.
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    registerMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // outcome is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the name not found keeps ensureLoaded from requesting
                                // the deleted file again. The registry entry under the old name is
                                // dropped next.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                savedChanges = true;
                            }
                        }
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentFilename. LOADED is broadcast with the old file's name.
                        if (savedChanges) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // setCurrentFile adopts the map registered under this name and merges the
                        // in-memory entries into it, because keepExisting is true.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only after setCurrentFile, so the loadFile
                        // check there still treats this name as loading.
                        loadingFilename = "";
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false);
                // For a merge request, a missing file is flagged so ensureLoaded stops asking for
                // it, and no error is broadcast. A normal load of the file being loaded reports a
                // generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false);
                // Errors from merge requests are dropped without broadcasting or flagging, so
                // ensureLoaded may request the same file again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one. Only URIs pending here affect the counter and the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PATH");
                    // The autoplay extra is present only if FileDownloaderReceiver left it on the
                    // updater intent, so the pending intent is fired at most once per download.
                    if (intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        // isPending returned true, so pendingDownloads is non-null here.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // A downloaded broadcast is sent whether or not the URI was pending. Only
                        // pending ones also decrement the counter.
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder is created for each bind, and each one wraps this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ConnectivityUtil gets the application context here, before download or deleteItem call
        // isConnected.
        ConnectivityUtil.context = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and on those versions a notification
        // built for a channel id needs the channel to be created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts the download notification without sound.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null or EMPTY map is replaced by a fresh one. mapChangeListener is attached here
        // because the field initializer for cache runs before mapChangeListener is assigned.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = mapChangeListener;
        // Each receiver is created and registered once. A filter must list every category an
        // intent carries, so CATEGORY_DEFAULT is added to match the senders.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The save and load guards start from "" once their receivers are registered, so
                // no name is treated as busy.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper results arriving later are dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs after the saver receiver is gone, so its SAVED result is not seen by
        // this instance.
        saveIfChanged();
        // The map may stay reachable through the static registry, so its listeners are detached to
        // stop callbacks into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Save and load default to currentFilename when no name is given. START_NOT_STICKY means
        // the system does not recreate the service after killing it.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
                // With ONLY_IF_CHANGED_EXTRA the save happens only when hasChanged is true.
                // Without it the save always happens, subject to startSaver's guards.
                if (!onlyIfChanged || hasChanged()) {
                    saveFile(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadFile(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing is done for this action.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
                boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                deleteItem(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Asks the loader to load another cache file in merge-and-delete mode, so its entries fold
     * into the current map and its file is removed. Files flagged not found, and the current file,
     * are skipped.
     */
    @Override
    public void ensureLoaded(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
                intent.putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, true);
                // loadingFilename is not set here, so a merge load never blocks a normal load of
                // another name.
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. When a file was current, its map is registered
     * and saved under its name, and the new file's map is used without merging. When no file was
     * current, the unsaved in-memory entries are merged into the new file's map.
     */
    @Override
    public void switchFile(final String filename) {
        if (filename.length() > 0) {
            boolean setItNow = false;
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerMap(currentFilename, cache);
                    saveFile(currentFilename);
                } else {
                    setItNow = true;
                }
            } else {
                setItNow = true;
            }
            if (setItNow) {
                setCurrentFile(filename, true);
            } else {
                setCurrentFile(filename, false);
            }
        }
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        // When the map is null, as after onDestroy, this returns CacheItem.empty(). isLoaded and
        // isPresent return false in that case, and getPath returns "".
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public boolean isLoaded(final String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(fromUri);
        }
        return result;
    }

    @Override
    public boolean isPresent(final String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isPresent(fromUri);
        }
        return result;
    }

    @Override
    public String getPath(final String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fromUri);
        }
        return result;
    }

    @Override
    public boolean downloadItem(final String fromUri) {
        // Convenience form of download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, already on disk, or the download was started.
     * Returns false when offline or when there is no cache or URI. The counter and foreground
     * notification are raised only for a download that is started.
     */
    @Override
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean result = false;
        // A URI that is already pending returns true without starting a second download or
        // touching the counter.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // When the item is flagged present and its file exists, it is marked READY and
                // announced as already cached. If the flag is set but the file is gone, the code
                // falls through and downloads it again.
                if (!overwrite && cache.isPresent(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    if (new java.io.File(toPath).exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(FROM_URI_EXTRA, fromUri);
                        intent.putExtra(TO_PATH_EXTRA, toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // When offline, nothing changes and the method returns false, unless the item was
                // already cached above.
                if (ConnectivityUtil.isConnected()) {
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The counter rises before startForeground, and each started download is later
                    // matched by one decrement from a terminal broadcast.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // The directory is created before createPath builds the target path, and the
                    // mkdirs result is ignored.
                    new java.io.File(cache.getDirectory()).mkdirs();
                    String toPath = cache.createPath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(FROM_URI_EXTRA, fromUri);
                    intent.putExtra(TO_PATH_EXTRA, cache.getPath(fromUri));
                    intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
                    intent.putExtra(AUTOPLAY_EXTRA, autoplay);
                    // Stamping the current file name lets the receivers tell whether the result
                    // still belongs to the map that is current when it arrives.
                    intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                    intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                    }
                    intent.putExtra(OVERWRITE_EXTRA, overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptableMimeTypes);
                    startService(intent);
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void cancelDownload(final String fromUri) {
        // A cancel is sent only for QUEUED or DOWNLOADING items. Counter and pending bookkeeping
        // wait for the downloader's CANCELLED broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, fromUri);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteItem(final String fromUri) {
        boolean result = false;
        // Only present items are handled, and only while connected. The method returns true once
        // the request is accepted, even if the deletion fails later, and the outcome arrives as a
        // DELETED or ERROR broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtil.isConnected() && cache.isPresent(fromUri)) {
            result = true;
            final String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                // A file that is already missing is just flagged absent and READY, without a
                // broadcast. An empty path leaves the item unchanged, yet the method still returns
                // true.
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the item becomes absent and READY, so a later
                                // download fetches it again.
                                if (success) {
                                    cache.setPresent(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(toPath);
                } else {
                    cache.setPresent(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }
        return result;
    }

    @Override
    public void setItemFlag(final String fromUri, final boolean present) {
        // These setters do nothing while the map is null, as after onDestroy.
        if (cache != null) {
            cache.setPresent(fromUri, present);
        }
    }

    @Override
    public void setItemStatus(final String fromUri, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

}
