/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action. Each step records its progress with setStatus, which also
 * writes it to private SharedPreferences so that readStatus and the is... helpers can query it
 * from any context. Results go out as local broadcasts carrying the filename and/or playlist id.
 * The static currentPlaylist is shared: LOAD and EXPAND replace it, while EXPAND and SAVE read it,
 * so they need an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand by
 * flagging cancelled and cancelling the stored loader or expander.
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

/**
 * Implements all the aspects of loading, expanding and saving a playlist that can
 * be/will be processes as async tasks.  Tries to track the status.
 */
public class Audio264607_PlaylistManager extends IntentService {
	/**
	 * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio264607_PlaylistManager() {
        super("Audio264607_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the max age to 0, and loadPlaylist skips the age check when it is not positive, so the
     * file loads whatever its timestamp; an intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.LOAD", null, context,
           Audio264607_PlaylistManager.class);
        intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, errs, is stale, or the file is missing or
     * unreadable. On cancel the status is left as it was, normally LOADING; a loader error sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it from another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the age is measured from when loading began.
				final long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						final long updatedTime = loader.timestamp;
						long ageMillis = startTime - updatedTime;
						// Example: with a max age of 86400000 and a timestamp 90000000 ms before
						// startTime, the age exceeds the limit and the status becomes STALE with a
						// null result; a timestamp after startTime gives a negative age and is
						// stale too.
						if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService learns of the playlist before onHandleIntent sends the
							// loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only success returns early with the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load; onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
			    try {
					loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", filename);
				    broadcastManager.sendBroadcast(broadcastIntent);
				    return;
	  		    } catch (IOException e) {
						e.printStackTrace();
				    }
	  	} 
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus updateStatus = readStatus(ctx);
    	return updateStatus == PlaylistStatus.LOADING ||
    		updateStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus updateStatus = readStatus(ctx);
    	return updateStatus == PlaylistStatus.SAVING ||
    		updateStatus == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
   
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Common prefix of the action and broadcast strings, for example the prefix followed by
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, which the framework sets up here before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still saving is allowed to finish; otherwise a running or pending loader is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // LOADING is stored first so status queries see it while the file is read.
	        if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

	        	if (filename != null && !"".equals(filename)) {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Three cancel sources are checked: the CANCEL flag, the loader, and an
	                // expander from an earlier EXPAND; any of them turns the result into
	                // CANCELLED_LOADING, replacing the LOADING left by a cancelled load.
	                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	                } else {
	        	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	                }
	        	} else {
	        		// A missing or empty filename fails without attempting a load.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist curPlaylist = getCurrentPlaylist();
				if (curPlaylist != null) {
					String playlistId = curPlaylist.id;
					// Each id defaults to 0; Resources.getStringArray throws NotFoundException for
					// an id it cannot find, so callers must supply all four.
					int categoryFilesResId = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int categoryTitlesResId = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int categoryDescriptionsResId = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int categoryTrackTypesResId = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here; a null filename with the flag
					// set reaches savePlaylist, which then reports ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
		        	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
						return;
		        	} else {
		        	    if (curPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
					        	// Stored in the field so CANCEL or onDestroy can stop it; the
					        	// metadata copied below keeps the expanded playlist's description,
					        	// author, category, version and shuffle mode equal to the source.
					        	expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
				        	    if (expander != null) {
				        	        String[] categoryFiles = resources.getStringArray(categoryFilesResId);
				        	        String[] categoryTitles = resources.getStringArray(categoryTitlesResId);
				        	        String[] categoryDescriptions = resources.getStringArray(categoryDescriptionsResId);
				        	        String[] categoryTrackTypes = resources.getStringArray(categoryTrackTypesResId);
				        	        Playlist.PlaylistExpander curExpander = expander;
				                    curExpander.description = curPlaylist.description;
				                    curExpander.author = curPlaylist.author;
				                    curExpander.category = curPlaylist.category;
				                    curExpander.version = curPlaylist.version;
				                    curExpander.shuffleMode = curPlaylist.shuffleMode;
				        	        expanded = curExpander.expand(categoryFiles, categoryTitles, categoryDescriptions, categoryTrackTypes).build();
				        	    }
							}
		        	    }
		        	}
	            	// A cancelled expander wins even when a result was built, giving
	            	// CANCELLED_EXPANDING.
	            	if (expander == null || !expander.isCancelled()) {
		        	    if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expanded);
							
		        	    	if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
		        	    	}
		        	    	// Saving runs after the expanded broadcast, so the stored status moves
		        	    	// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		        	    	if (doSave) {
		        	    		savePlaylist(expanded, filename);
		        	    	}
    					} else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
		        	    }
					} else {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	    	        }
				} else {
					// Reached when no playlist was loaded or set, so there is nothing to expand
					// and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
	        } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.CANCEL".equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
	    }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy with an earlier request. The CANCEL intent is still queued by super and ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Stopping leads to onDestroy, which cancels the loader and expander again if they
	        	// are still running or pending.
	        	stopSelf();
	        }
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;	
		SharedPreferences prefs = getSharedPreferences("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
    }
    
    /**
     * Reads the status field, so callers set the failing status before calling; null arguments
     * leave their extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
	        broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
	        broadcastIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
