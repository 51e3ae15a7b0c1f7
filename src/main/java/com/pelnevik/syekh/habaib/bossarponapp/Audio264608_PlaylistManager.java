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

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread so it can reach a job already running; that is why
 * the shared fields are volatile.
 */
public class Audio264608_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status;

	/**
	 * The currently selected playlist.
	 */
	private static Playlist currentPlaylist;

    public Audio264608_PlaylistManager()
    {
        super("Audio264608_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * An Intent to run this service.
	 *
	 * @param context
	 * @param filename the playlist filename
	 * @return Intent to start this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		Intent intent = new Intent(Action.LOAD, null, context, Audio264608_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the given playlist, unless it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null for stale, missing, unreadable, cancelled or failed loads; a cancelled one
		// sets no status here.
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! (loader.isCancelled() || loader.hasFailed())) {
					// The time is read before loading starts. With maxAgeMillis 86400000, a file
					// modified 2 hours earlier (age 7200000) is FRESH and one modified 25 hours
					// earlier is STALE. A negative age is STALE unless maxAgeMillis <= 0.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * @return the stored load or edit status, or UNKNOWN when none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored string that is not a PlaylistStatus name makes valueOf throw.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @return a prefix for keys used to store preferences in a SharedPreferences object
	 */
	public static String getPrefsPrefix()
	{
		return PREFS_PREFIX;
	}

	/**
	 * Sets the current playlist to the one specified by the argument.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to internal storage using the given filename.
	 * A null or empty filename is reported as a save error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// On success the method returns before the error path. Any other outcome, including a null
		// playlist or empty filename, ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
				    if (false)
				        throw new IOException();
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist is saved
					Intent broadcast = new Intent();
					broadcast.setAction(Broadcast.PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Extra.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @return a reference to the currently selected playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * @return true if the service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	/**
	 * @return true if the service is currently loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the service is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the given status to the SharedPreferences and then commits
	 * the change synchronously.
	 */
	private void setStatus(PlaylistStatus status) {

		// Cache the current status in memory
		this.status = status;

		// Persist the status in SharedPreferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus called right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

    /**
     * The STATUS extra carries the in-memory status, so callers set the error status first. A null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(Broadcast.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extra.STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager; IntentService calls onCreate before handling
		// any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress runs to the end.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs the requested action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load a playlist file.
			if (Action.LOAD.equals(action)) {
				// Set first so isLoading is true for the whole job, even for an empty filename.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel overrides a successful load:
					// currentPlaylist is not changed and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the playlist is loaded
								Intent broadcast = new Intent();
								broadcast.setAction(Broadcast.PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(Extra.FILENAME, filename);
                                broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Broadcast that the playlist is not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(Extra.STATUS, status.name());
							broadcast.putExtra(Extra.FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (Action.EXPAND.equals(action)) {
				// Add tracks to the currently selected playlist.
				// The file names, titles, descriptions and track types are taken from string array resources
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
				    Playlist expandedList = null;
					// Kept before expanding so error broadcasts name the original playlist.
					String id = playlist.id;
					// Get the array resource ids
					int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					// Determine whether to save the expanded playlist
					String filename = intent.getStringExtra(Extra.FILENAME);
					// A null filename passes the empty check; with the save flag set, savePlaylist
					// then reports ERROR_SAVING.
					boolean save = (! "".equals(filename)) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Begin editing this playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Read the track arrays from string resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								expander.storageKey = playlist.title;
								expander.description = playlist.description;
								expander.shuffleMode = playlist.shuffleMode;
								expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedList != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist; currentPlaylist
							// becomes expandedList just below.
							AudioService.onPlaylistExpanded(expandedList);
							if (expandedList != null) {
								// Broadcast that the playlist is expanded
								Intent broadcast = new Intent();
								broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedList;
								broadcast.putExtra(Extra.PLAYLIST_ID, expandedList.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Saving follows the EXPANDED broadcast, so status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (save) {
								this.savePlaylist(expandedList, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action.SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input; invalid input goes straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the currently loaded playlist to a file in internal storage.
				savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
			} else if (Action.CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

    /**
	 * Handles the cancel action: cancels the loader and the expander and
	 * stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Action.CANCEL.equals(intent.getAction())) {
				// Never reset, so every later LOAD or EXPAND handled by this instance reports as
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    private interface Action
    {
    
        /**
         * Loads a playlist file.
         */
    	static final String LOAD = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.LOAD";
    
    	/**
    	 * Adds tracks to the currently selected playlist.
    	 */
    	static final String EXPAND = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.EXPAND";
    
        /**
         * Cancels the loading or expanding of the playlist.
         */
        public static final String CANCEL = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.CANCEL";
    
        /**
         * Saves the current playlist to internal storage.
         */
        final static String SAVE = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.SAVE";
    }
    
    private interface Broadcast
    {
    
        static final String ERROR = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.ERROR";
        static final String PLAYLIST_EXPANDED = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_LOADED = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }
    
    private interface Extra
    {
    
        public static final String DESCRIPTIONS_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String FILENAME = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME";
        public static final String FILES_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID";
        public static final String MAX_AGE_MILLISECS = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String PLAYLIST_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.PLAYLIST_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String STATUS = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS";
        public static final String TITLES_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }
    
    /**
     * Ends with a dot so keys can be appended; PREFS_NAME is the same text without it and names
     * the status preferences file.
     */
    private static final String PREFS_PREFIX = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.";
    private static final String PREFS_NAME = "com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
