/*
 * Shows one audio playlist in a RecyclerView with a transport bar and drives a bound AudioService
 * by sending it start-service intents. The playlist comes either from the playlist manager service
 * or straight from resource arrays in onCreate. The manager answers through local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new list that it syncs into the audio service.
 * onStart binds the service and registers the receivers, and onStop undoes both, so callbacks only
 * reach the UI between them. Playback state returns through AudioServiceReceiver and
 * progressRunnable into the seek bar, time labels and play/pause buttons.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons wired in onCreate. It is also
 * the PlaylistAdapter's item-click and context-menu listener, so a row tap arrives in
 * onTrackSelected and a long press in onContextMenuCreated.
 */
public class Audio428969 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	
	/*-------------------*/
	/* Receiver classes */
	/*-------------------*/

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the audio service's local broadcasts. Every action is dropped unless
		 * isPlayingCurrent() is true, which needs the service reference set and holding a playlist
		 * that isSamePlaylist reports as this activity's list. Playback started from another
		 * screen therefore never moves this seek bar or title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If current playlist is not the one in the audio service, ignore
			if (!isPlayingCurrent())
			{
				return;
			}

			// The state arrives as the name of a PlaybackState constant. Enum.valueOf throws
			// IllegalArgumentException for a name that is not a constant and NullPointerException
			// when the extra is missing, so the sender must include a valid STATE extra.
			if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.STATE");
				intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);

				// Handle state change
				AudioService.PlaybackState state;
				
				state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// A new track is being prepared. The title is taken from the service and the
					// pause button is shown before audio starts. showTitleText stops any pause
					// blink, and position and time restart at zero.
					case Preparing:
						if (audioService != null)
						{
						  setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						showTitleText();
						
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;

					// onStop sets seekBar to null and only refreshPlayerUi finds it again, so it
					// is looked up here before resetting. That lets a stop that arrives first
					// still clear the bar.
					case Stopped:
						// Reset the playback position
						if (seekBar == null)
							seekBar =  (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						showTitleText();
						// After a stop the title is blanked, except when it already holds the
						// no-track text, which is kept so an empty list keeps its hint.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// refreshPlayerUi re-reads duration, position and title from the service and
					// posts progressRunnable. That poll then moves the seek bar once per second
					// while the service reports playing.
					case Playing:
						isUiSyncEnabled();
						refreshPlayerUi();

						updatePlayButtons(true);							
						showTitleText();
						break;

					// The pause button gives way to play. The blinking started here keeps running
					// until a later Preparing, Stopped or Playing broadcast calls showTitleText.
					case Paused:
						updatePlayButtons(false);
						
						// Start blinking the current time
						if (titleBlinker != null)
							titleBlinker.start();
						break;

					default:
						break;
				}
					
				// Every state change redraws all rows so each row can show the service's new
				// state. recyclerView is dereferenced without a check here, so it must have been
				// found by onCreate.
				RecyclerView.Adapter adapter;

				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED".equals(action))
			{				
				// The position extra defaults to 0 when absent. It is applied in the same units as
				// the seek bar maximum, which refreshPlayerUi takes from
				// audioService.getDuration(). Without a seek bar the update is skipped.
				if (seekBar != null)
				{
					// Get new position
					int pos = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.SEEK_POSITION", 0);

					// Adjust position accordingly
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else
				{
					isDebugEnabled();
				}
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();

				String newTitle;
				
				// A null or empty text always becomes the no-track text. Example: with the service
				// stopped and the title showing an earlier track, any new text is replaced by an
				// empty string. With the title already showing the no-track text, the new text is
				// shown as sent.
				newTitle = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.NOW_PLAYING_TEXT");

				// If new title is zero length, set it to the "no track" text
				if (newTitle == null ||
					newTitle.length() == 0)
					newTitle = getString(R.string.no_track);
				else if (audioService != null &&
						 audioService.getState() == AudioService.PlaybackState.Stopped &&
						 statusText != null &&
						 !statusText.equals(getString(R.string.no_track)))
				{
					// If playback is stopped and old text isn't "no track",
					// the new status is blank
				  	newTitle = "";
				}
              
				// Adjust now playing text accordingly
				Audio428969.this.setTrackTitle(newTitle);
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED".equals(action))
			{				
				// Nothing to do here
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR".equals(action))
			{
				// An error message overwrites the title until the next now-playing or state
				// broadcast changes it. An error broadcast with no message leaves the title as it
				// is.
				String errorMessage = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.ERROR_MESSAGE");
		 		
				if (errorMessage != null)
				{
					// Set track title to error message
				  	Audio428969.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache-service broadcasts by evaluating isCacheEnabled(), which returns false,
		 * so receiving one changes no field or view.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}
	
	/**
	 * Background pass that reconciles each playlist row's record in audioCacheService with the
	 * network, the file on disk and the audio service's current track. It returns a Boolean saying
	 * whether any record was rewritten, and onPostExecute redraws the list on the UI thread. Both
	 * methods read the activity field without a null check, so it must be assigned before
	 * execute().
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		// External references
		Audio428969   activity;
		
		/**
		 * Runs on the worker thread. The two connectivity flags are read once per run, so a
		 * network change during the pass only affects the next run.
		 */
		@Override
		protected final Object doInBackground(Object[] list)
		{
			// Set by every branch that rewrites a cache record, so the list is redrawn only after
			// a pass that changed something.
			boolean itemChanged = false;
			
			if (activity.playlist != null &&
			    activity.audioCacheService != null)
			{
				// Wi-Fi decides whether cached files are kept. Any connection at all is enough to
				// start a queued download.
				boolean wifiConnected = ConnectivityUtil.isWifiConnected();
				boolean networkAvailable = ConnectivityUtil.isConnected();
	
				if (activity.audioService != null)
				{
					// When the service holds another playlist, currentItem is AudioItem.empty().
					// Every later current-track branch also requires playingCurrent, so rows of
					// this list are not treated as the playing one.
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int nItems = activity.playlist.size();
					
					// The isCancelled() check lets onStop's cancel(true) end the loop between
					// items rather than after the whole list.
					for (int i = 0; i < nItems && !isCancelled(); i++)
					{		  
						AudioItem item;
						String    uri;
						boolean   isCurrentItem;
						
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							isCurrentItem = item.isSameTrack(currentItem);
								
							// Only rows the cache service already has a record for are reconciled.
							// Other rows fall straight to the current-track fix below.
							if (activity.audioCacheService.isLoaded(uri))
							{
								CacheItem.CacheState	state;
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								
								// A pinned row is left as it is only when Wi-Fi is connected, the
								// record has a non-empty path and the file at getPath(path)
								// exists. In any other case, such as mobile data or a file removed
								// from storage, setItemFlag(uri, false) is called and the pass
								// counts as changed.
								if (cacheItem.pinned)
								{
									boolean deleteIt = true;
									
									if (wifiConnected)
									{
										if (activity.audioCacheService != null &&
											cacheItem.path != null &&
											cacheItem.path.length() > 0)
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.path));
											if (cacheFile.exists())
											{
												deleteIt = false;
											}
										}
									}
									
									if (deleteIt)
									{
										// Don't clear pinned flag but
										// remove file from cache
										activity.audioCacheService.setItemFlag(uri, false);

										itemChanged = true;
									}								
								}
								else
								{
								  	// An unpinned DOWNLOADED row goes through the same Wi-Fi and
								  	// file test. Failing it resets the status to NONE, and passing
								  	// it calls setItemFlag(uri, true). Both paths set itemChanged,
								  	// so such a row makes this pass redraw the list.
								  	if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean resetIt = true;
										
										if (wifiConnected)
										{
											if (activity.audioCacheService != null &&
												cacheItem.path != null &&
												cacheItem.path.length() > 0)
											{
												File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.path));
												if (cacheFile.exists())
												{
													resetIt = false;
												}
											}
										}
										
										if (resetIt)
										{
										    // Set state to none if no wireless connection or the file has been deleted
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										else
										{
										  	activity.audioCacheService.setItemFlag(uri, true);
										}

										itemChanged = true;
									}
								}
								
								// cacheItem was read before the changes above, so the decision below
								// uses the state as loaded.
								state = cacheItem.state;						
								
								// A QUEUED row starts downloading only while some network is up
								// and the item is downloadable and not a live stream. Otherwise it
								// stays queued for a later pass.
								if (networkAvailable &&
									state == CacheItem.CacheState.QUEUED)
								{
									// Start download
									if (item.isDownloadable() &&
											!item.source.isLive())
									{
										activity.audioCacheService.downloadItem(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										 state == CacheItem.CacheState.STREAMING)
								{
									// A row whose record says playing or streaming, but which is
									// not the service's current track of this playlist, is reset
									// to STOPPED. This clears a leftover indicator from a track
									// that ended or was switched away from.
									if (!playingCurrent ||
											!isCurrentItem)
									{
										// If stuck in a playing state,
										// mark it as stopped
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										itemChanged = true;
									}
								}							
							}
							
							// The current track's status is then overwritten from the service
							// itself, as STREAMING, PLAYING or PAUSED, whether or not the cache
							// had a record for it. A stopped service leaves the status alone.
							if (playingCurrent &&
								isCurrentItem)
							{
								// Fix state of current item
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									itemChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

									itemChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the pinned and downloaded reconciliation
					// runs. No downloads start and no playing states are fixed, since nothing says
					// which track is current.
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri))
							{	
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.pinned)
								{
									boolean deleteIt = true;
									
									if (wifiConnected)
									{
										if (activity.audioCacheService != null &&
											cacheItem.path != null &&
											cacheItem.path.length() > 0)
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.path));
											if (cacheFile.exists())
											{
												deleteIt = false;
											}
										}
									}
									
									if (deleteIt)
									{
										// Don't clear pinned flag but
										// remove file from cache
										activity.audioCacheService.setItemFlag(uri, false);

										itemChanged = true;
									}
								}
								else
								{
								  	if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
							            boolean resetIt = true;
							             
										if (wifiConnected)
										{
											if (activity.audioCacheService != null &&
												cacheItem.path != null &&
												cacheItem.path.length() > 0)
											{
												File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.path));
												if (cacheFile.exists())
												{
													resetIt = false;
												}
											}
										}
										
										if (resetIt)
										{
										    // Set state to none if no wireless connection or the file has been deleted
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										else
										{
										  	activity.audioCacheService.setItemFlag(uri, true);
										}

										itemChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so onPostExecute can unbox it from the AsyncTask's Object result.
			return (new Boolean(itemChanged));
		}

		
		/**
		 * A cancelled task ends here instead of in onPostExecute, so cancellation leaves the list
		 * as it is.
		 */
		@Override
	    protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the UI thread. The cast matches the Boolean built at the end of doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object itemChanged)
		{
			// If not cancelled and an item changed, update list
			if (!isCancelled())
			{
				if (((Boolean)itemChanged).booleanValue())
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
						    adapter.notifyDataSetChanged();
						}
					}				
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the playlist manager service's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED
		 * both read the new list from the static Audio428969_PlaylistManager.getLoadedPlaylist()
		 * rather than from the intent. PLAYLIST_NOT_LOADED starts an expansion from the resource
		 * arrays, which later answers with PLAYLIST_EXPANDED.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist newPlaylist;
				// autoPlay is decided against the old local list, before it is replaced. It stays
				// true only when the service reference is set and the service holds either no
				// playlist or one that isSamePlaylist matches. Example: a service on this list
				// gives true, while a service on another screen's list gives false, so that
				// playback is not taken over.
				boolean  autoPlay = true;
				
				// Only hand the new playlist to the audio service if it has
				// no playlist or the same one
				if (audioService == null ||
					(audioService.getPlaylist() != null &&
					 !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoPlay = false;
				}
				
				// Get playback mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Get new playlist
				newPlaylist = Audio428969_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null)
				{
					// Set local playlist object
					playlist = newPlaylist;
					
					// Set playback mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist may already hand the list to the service. The autoPlay
					// block below hands it over again and also resets pendingTrack.
					syncServicePlaylist(playlist);
		   			
					refreshList();
					
					// Update shuffle icon
					updateShuffleIcon(getShuffleMode());
					
					// Update repeat icon
					updateRepeatIcon(getRepeatMode());
			
					// Save playlist
					savePlaylist();
				
					// audioService is non-null here, because autoPlay stays true only when it was
					// non-null at the check above and nothing in between clears it.
					if (autoPlay)
					{
						// Set new playlist in audio service
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
					}
	
					isUiSyncEnabled();
					refreshPlayerUi();
					isDebugEnabled();

					// If the player is paused, blink the current time
					if (audioService != null &&
						    isPlayingCurrent() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}

					isCacheEnabled();
				}
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist not loaded, expand it
				expandPlaylist();
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED with two differences: nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding, and the pause blink is
				// not restored. The refresh spinner is stopped even when no playlist was produced.
				Playlist newPlaylist;
				boolean  autoPlay = true;
				
				// Only hand the new playlist to the audio service if it has
				// no playlist or the same one
				if (audioService == null ||
					(audioService.getPlaylist() != null &&
					 !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoPlay = false;
				}

				// Get playback mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Get new playlist
				newPlaylist = Audio428969_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null)
				{
					// Set local playlist object
					playlist = newPlaylist;
			
					// Set playback mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Update play modes
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				
					if (autoPlay)
					{
						// Set new playlist in audio service
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
					}

					isCacheEnabled();
				}
				
				// Hide progress indicator
  			    stopRefreshSpin();
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is the name of a PlaylistStatus constant, and valueOf throws for an
				// unknown name. Only ERROR_EXPANDING changes the UI, by stopping the refresh
				// spinner that expandPlaylist started.
				String statusStr = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Hide progress indicator
							stopRefreshSpin();
							break;
							
						case ERROR_LOADING:
							break;
							
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{		
		/**
		 * Receives the ringtone service's result broadcasts. Neither action changes any field or
		 * view here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
		
	}
	
	/*--------*/
	/* Fields */
	/*--------*/

	private Playlist playlist;
	private Playlist.PlaylistLoader playlistLoader;

	/**
	 * View references are filled lazily by the setters that use them. onStop clears seekBar and
	 * trackTitleView so they are looked up again after the activity returns.
	 */
	private SeekBar seekBar;	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Looked up in onCreate and used without null checks by playTrack, refreshPlayerUi and the
	 * receivers, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner should start as soon as the options menu exists.
	 * updateRefreshMenu sets it when the menu item is missing, and it survives recreation through
	 * the saved instance state.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item. It is set true only where the playlist is
	 * expandable, and is otherwise restored from saved state.
	 */
	private boolean refreshNeeded;
	
	/**
	 * -1 means not yet resolved. onCreate resolves it once, and it is then used for the fallback
	 * share text.
	 */
	int themeColor = -1;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList plays track 0. onCreate resets it to
	 * false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when none.
	 * onServiceConnected or refreshList plays it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Row index of a set-as-sound request waiting on a permission dialog or the system settings
	 * screen. The field below holds its menu group id: 1 ringtone, 2 notification, 3 alarm. -1 in
	 * either means nothing is pending, and the paths that finish or abandon the request reset
	 * both.
	 */
	private int pendingPermissionTrack = -1;
	private int pendingPermissionType = -1;
  				
	/**
	 * State of the track info dialog. It is saved in onSaveInstanceState and restored in onCreate
	 * so the dialog content survives a configuration change.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask trackInfoTask;	
	/**
	 * Compared with a live stream's uri in isNewBadHtml to decide whether to query that stream.
	 * Saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	// Static fields
	private static AndromoActivity.MaterialChecker themeHelper = new AndromoActivity.MaterialChecker();

	/**
	 * Last text given to setTrackTitle, kept even while the title view is missing. It is compared
	 * with the no-track string to decide whether broadcasts may overwrite or blank the title.
	 */
	private String statusText;

	// Audio Service
	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart, then unregistered and cleared in onStop, so
	 * a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Audio Cache  Service
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheConnection; audioCacheService stays null until that connection is made. The
	 * context-menu cache actions check it, and the download and delete actions fall back to
	 * start-service intents.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;
  	
  	/**
  	 * One Toast reused by showToast, so quick successive mode changes replace the visible text
  	 * instead of queueing toasts.
  	 */
  	private Toast toast = null;
	/**
	 * ARGB colours for controls and indicators, starting as white with alpha 0xDF.
	 * applyToolbarColors replaces them from the toolbar theme or the palette.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested blocks a second bindService while one is outstanding, and serviceBound
	 * becomes true only in onServiceConnected. onStop unbinds when either is set and then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private static boolean enabled = true;
	/**
	 * Feature switches for the row context menu and the share action, all initialised to true.
	 * onContextMenuCreated and onContextItemSelected both test them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	
	/**
	 * Builds the string audio_event by lower-casing "Audio" and appending a suffix.
	 */
	private static String getBroadcastEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a setAsSound type to its label for toasts: 1 ringtone, 2 notification, 4 alarm. Any
	 * other value throws IllegalArgumentException. These are sound types, not menu group ids,
	 * where the alarm is 3.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
		
		switch (soundType)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
				
			case 4:
				name = getString(R.string.alarm_sound);
				break;
				
			case 2:
				name = getString(R.string.notification_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return (name);
	}
	
	/**
	 * Visibility the blink runnable applies on its next run. It is flipped each time, so the time
	 * label alternates between shown and hidden.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity. It is used to move metadata results and
	 * error handling onto that thread.
	 */
	private final Handler handler = new Handler();	
	/**
	 * Each run toggles the current-time label if it exists. BlinkHelper decides when runs happen:
	 * start() is called on pause, and stop() through showTitleText, which also forces the label
	 * visible.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {

		@Override
		public void run()
		{
		  	if (currentTimeView != null)
		  	{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
	
				titleBlinkVisible = !titleBlinkVisible;
		  	}
		}
		
	});
	
	/**
	 * Rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection used by onStart and playTrack to bind the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder must be the app's LocalBinder, whose serviceRef supplies the AudioService.
		// After the UI sync, the local playlist is reconciled with the service's and any requested
		// auto-play starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get audio service
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			
			refreshPlayerUi();
			isDebugEnabled();
			
			// If the player is paused, blink the current time
			if (audioService != null &&
				    isPlayingCurrent() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}
			
			// Three cases follow. A service with no list or an empty one receives this list. A
			// service holding the same list keeps it, and the local copy is replaced so the rows
			// show the service's order and current index. A service holding a different non-empty
			// list is left untouched.
			if (playlist != null)
			{
			    if (audioService != null)
			    {
					Playlist oldPlaylist;
					
					oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null ||
						oldPlaylist.size() == 0)
					{
						// Service has no playlist, give it ours
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
						// isCacheEnabled() returns false, so pending play is cleared here.
						audioService.setPendingPlay(isCacheEnabled());
					}
					else
					{
					  	// There is an existing playlist
						if (playlist.isSamePlaylist(oldPlaylist))
						{
							// Same list, use the service's copy
							PlaylistAdapter adapter;
		
							Audio428969.this.playlist = oldPlaylist;				
							audioService.pendingTrack = 0;
							audioService.setPendingPlay(isCacheEnabled());
							isCacheEnabled();
		
							adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(oldPlaylist);
						}
					}

					isCacheEnabled();
					
					// A track requested by the launching intent wins over pendingAutoPlay. Both
					// requests are consumed, so a later reconnect does not replay them.
					if (autoPlayTrack >= 0)
					{
						// Play requested track
						playTrack(autoPlayTrack);							
					
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay)
					{
						// Play first track in list
						playTrack(0);
						
						pendingAutoPlay = false;
					}
			    }
			}
			
			
			// The indicators reflect the stored preferences rather than the service's list.
			updateShuffleIcon(getShuffleMode());			
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		  	serviceBound = false;
		}
	};
	
	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports playing. After a pause or stop, the chain therefore ends after one more run. It also
	 * stops once onStop has cleared seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			int pos;
			
			if (audioService == null)
				return;
			
			if (seekBar == null)
			{
				isDebugEnabled();
				return;
			}
			
			pos = audioService.getPosition();
			// A position of -1 means the service has none, and the label then shows 0:00.
			if (pos != -1)
			{
			  	seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormat.format(pos));
			}
			else
			{
			  	seekBar.setProgress(pos);
			  	setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000L);
		}
	};
	
	/**
	 * Connection for the audio cache service. On connect, the file names are set with switchFile
	 * before ensureLoaded, ahead of any item lookup.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get audio cache service
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Audio428969_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears cacheBound and playlistLoader; audioCacheService keeps its reference.
			cacheBound = false;
			playlistLoader = null;
			isCacheEnabled();
		}
    };
    
    
    /*-----------------*/
    /* Private methods */
    /*-----------------*/

	private static boolean isUiSyncEnabled()
	{
		return true;
	}

	private static boolean isDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		// Constant false, so every isCacheEnabled() call in this class yields false. The sibling
		// switches above return true for UI sync and now-playing, and false for debug.
		return false;
	}

    /**
     * Builds the share line for a row. Example: title Song, artist Ann, album Blue, year 1999
     * gives Song (Ann, Blue, 1999), and with only a year it gives Song (1999). A remote item
     * appends a space and its uri. An empty title falls back to the uri alone, and with both empty
     * the formatted string receives an empty argument.
     */
    private String formatTrackTitle(AudioItem audioItem)
    {
    	String titleText = "";
    	
    	if (audioItem != null)
    	{
    		String title = audioItem.title;
			if (title != null &&
				title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
						
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				
				if (artist != null &&
				    artist.length() > 0)
					hasArtist = true;
				if (album != null &&
				    album.length() > 0)
					hasAlbum = true;
				if (year != null &&
						year.length() > 0)
					hasYear = true;
				
				if (hasArtist ||
				    hasAlbum ||
				    hasYear)
				{
					title += " ";
					
				    if (hasArtist)
				    {
				    	title += "(" + artist;
				    	if (hasAlbum)
				    	{
				    		title += ", " + album;
				    	}
				    	if (hasYear)
				    	{
				    		title += ", " + year;
				    	}
				    	title += ")";
				    }
				    else if (hasAlbum)
				    {
				    	title += "(" + album;
				    	if (hasYear)
				    	{
				    		title += ", " + year;
				    	}
				    	title += ")";
				    }
				    else if (hasYear)
				    {
				    	title += "(" + year + ")";
				    }
				}
				
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
					    title += " ";
					title += audioItem.uri;
				}
						
				if (title.length() > 0)
					titleText = title;
			}
			else if (audioItem.uri != null &&
					audioItem.uri.length() > 0)
			{
				titleText = audioItem.uri;
			}
    	}
    	
		return (getString(R.string.listening_to, titleText));
    }

	/**
	 * Fills the dialog fields for one item. With metadata, the title becomes the item title, two
	 * line separators and the metadata description. A five-line block lists online status, current
	 * and unique listeners, peak, maximum and bitrate. Artist, album and year are always reset to
	 * empty, so onPrepareDialog hides those rows.
	 */
	private void loadTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String shoutcastText;

		// TrackInfo.empty() is compared by reference, so only the object it returns counts as no
		// metadata. null takes the same branch.
		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// An empty metadata description leaves just the item title.
			trackInfoTitle = (trackInfo.getDescription().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getDescription()
					: item.title);
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							trackInfo.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from metadata task callbacks, so the dialog work is posted to the handler. The task
	 * and item references are cleared at once, so the progress dialog's cancel listener does
	 * nothing for a task that has already finished.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		// Make sure we're on the UI thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog(3) drops the progress dialog, and showDialog(2) then builds or
					// re-prepares the info dialog from the fields just set. The scroll offset
					// starts at the top.
					removeDialog(3);
					loadTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Example: the
	 * service's list is at index 3, playing T, and the new list is another content version of the
	 * same playlist. If the new list's item 3 is T, index 3 is kept; otherwise T is searched by
	 * item, then by uri, and the found index is set. If the service's list is a different playlist
	 * with different content, this returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				if (!servicePlaylist.isSameContent(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keep the service's index when the new playlist holds its current track there;
					// else find that track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// -1 means the service's list has no current index, which forces the search
					// below.
					if (trackIndex == -1 ||
						!AudioItem.areSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Whenever the service had a list, its player state is copied across, even when
				// the content matches, so the new list carries the service's current state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no list, which then simply receives the new one
			// with pendingTrack reset.
			audioService.setPlaylist(newPlaylist);
			audioService.pendingTrack = 0;
		}
	}

	/**
	 * True for a non-null url that differs from the one recorded in lastBadHtml. onPrepareDialog
	 * queries a live stream's metadata only when this is true.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}
    
	/**
	 * Applies the mode to the local list and to the service's list, then stores it. Turning
	 * shuffle on reshuffles the local list. The service's list is reshuffled only when matches()
	 * against the local list is false, so a service list that already matches keeps its order.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode,
		String      msg)
    {
		Playlist oldPlaylist = null;
		
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (recyclerView != null && recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();

		// Set in audio service
		if (audioService != null)
		{
			oldPlaylist = audioService.getPlaylist();
		}
		if (oldPlaylist != null)
		{
    		oldPlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			boolean shuffle = true;
    			
    			if (playlist != null)
    				shuffle = !oldPlaylist.matches(playlist);
    			
    			if (shuffle)
    				oldPlaylist.shuffle();
    		}
		}

		// Update display
		updateShuffleIcon(shuffleMode);
		
		// Save
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name under PLAYLIST_MODE in the getPrefs file, which
				// getShuffleMode reads back. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show message
		if (msg != null &&
			msg.length() > 0)
		{
			showToast(msg);
		}
    }

	/**
	 * Unlike shuffle, the service takes the repeat mode through its own setRepeatMode rather than
	 * a field on its list. The mode is then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode,
		String     msg)
    {
		// Set in audio service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update display
		updateRepeatIcon(repeatMode);
		
		// Save
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show message
		if (msg != null &&
			msg.length() > 0)
		{
			showToast(msg);
		}
    }

    /**
     * Sequential resets the drawable and tints it with indicatorColor. Shuffle keeps the current
     * drawable and tints it with controlColor, so the active mode stands out in the control
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton indicatorView;
    	
		indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
	    	switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					indicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }
    
    /**
     * Same scheme as the shuffle icon: OFF uses indicatorColor, while ALL_TRACKS and ONE_TRACK end
     * with controlColor. ONE_TRACK also swaps in the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
    	ImageView indicatorView;
    	
		indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
	    	switch (repeatMode)
			{
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				    indicatorView.setColorFilter(ThemeAttrs.resolveColor(Audio428969.this,R.attr.colorPrimary));
					indicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

    /**
     * Tints every transport control, label and indicator. A toolbarTextColor of -1 takes the
     * toolbar theme's default colour, or keeps the current controlColor when no toolbar_theme
     * attribute resolves. indicatorColor starts equal to controlColor and becomes the theme's
     * accent when a toolbar theme exists. Called with -1 from onCreate and with the palette's body
     * text colour from onToolbarSwatchReady.
     */
    private void applyToolbarColors(int toolbarTextColor)
	{
    	// Get control color (-1 means use the toolbar theme's default)
	    if (toolbarTextColor == -1)
		{
	    	int toolbarTheme = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
	    	if (toolbarTheme != 0)
	    	{
		    	controlColor = ThemeAttrs.getDefaultColor(ThemeAttrs.getThemeById(this, toolbarTheme));
	    	}
		}
	    else
	    {
	    	controlColor = toolbarTextColor;
	    }
	    
	    // Get indicator color
	    indicatorColor = controlColor;
		
    	// Get accent color
		int toolbarTheme = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
    	{
	    	indicatorColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeById(this, toolbarTheme), controlColor);
    	}
	    
	    // Play button
	    ImageView playButton = (ImageView) findViewById(R.id.play);
	    if (playButton != null)
	    {
	    	playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Pause button
	    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
	    	pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Title
	    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
	    if (trackTitleView != null)
	    {
	    	trackTitleView.setTextColor(controlColor);
	    }
	    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeView != null)
	    {
	    	currentTimeView.setTextColor(controlColor);
	    }
	    
	    // Prev button
	    ImageView prevButton = (ImageView) findViewById(R.id.prev);
	    if (prevButton != null)
	    {
	    	prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Next button
	    ImageView nextButton = (ImageView) findViewById(R.id.next);
	    if (nextButton != null)
	    {
	    	nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Shuffle icon
	    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null)
	    {
	    	shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Repeat icon
	    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null)
	    {
	    	repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    // Total time
	    TextView totalTime = (TextView) findViewById(R.id.time_total);
	    if (totalTime != null)
	    {
	    	totalTime.setTextColor(controlColor);
	    }
	}
    
    /**
     * The stored name wins. When prefs exist the default is OFF, so the fallback chain through the
     * local list and the service only runs without a preferences object. valueOf throws on a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    
    	SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
	    	String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    	
	    	repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
    
		if (repeatMode == null)
		{
			if (playlist != null)
	    	{
		    	repeatMode = playlist.repeatMode;
	    	}
	    	else if (audioService != null)
	    	{
		    	repeatMode = audioService.getRepeatMode();
	    	}
	    	else
	    	{
		    	repeatMode = Playlist.RepeatMode.OFF;
	    	}
		}
		
		return (repeatMode);
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
		Playlist.ShuffleMode shuffleMode = null;
    
    	SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
	    	String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	    	
	    	shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
    
		if (shuffleMode == null)
		{
			if (playlist != null)
	    	{
		    	shuffleMode = playlist.shuffleMode;
	    	}
	    	else if (audioService != null)
	    	{
		    	shuffleMode = audioService.getShuffleMode();
	    	}
	    	else
	    	{
		    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
		}
		
		return (shuffleMode);
    }
    
    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE, and a missing manager counts as
     * telephony. Without telephony the ringtone entry is left out of the context menu and
     * setAsSound refuses type 1.
     */
    private boolean hasTelephony()
    {
		boolean hasTelephony = true;
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		
		return (hasTelephony);
    }
    
    /**
     * Second permission step, after write-settings. The menu group id doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound to set. The type and row
     * are stored first because the answer arrives later. If storage access is already granted, the
     * sound is set at once, with group 3 mapped to alarm type 4.
     */
    private void setSoundWithPermission(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
		  	// Permission has not been granted.
		  	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		  	{
		  		// Explain why the permission is needed before asking again
		  		showConfirmDialog(getString(R.string.file_save_permission_request),
		  				new DialogInterface.OnClickListener()
					    {
					    	@Override
					    	public void onClick(DialogInterface dialog, int which)
					    	{
					    		// The same listener serves both buttons. OK requests the
					    		// permission with the pending type as request code, while Cancel
					    		// or any other button drops the pending request.
					    		switch (which)
					    		{
					    			case DialogInterface.BUTTON_POSITIVE:
					    				// Request permission
					    				ActivityCompat.requestPermissions(Audio428969.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
					    				break;
					    				
					    			default:
					    			case DialogInterface.BUTTON_NEGATIVE:
					    				pendingPermissionType = -1;
					    				pendingPermissionTrack = -1;
					    				break;
					    		}
					    	}
					    },
					    new DialogInterface.OnCancelListener() 
						{
						    @Override
						    public void onCancel(DialogInterface dialog)
						    {
						    	pendingPermissionType = -1;
						    	pendingPermissionTrack = -1;
						    }
						});
		  	}
		  	else
		  	{
		  		// The request type is used as the request code
		  		ActivityCompat.requestPermissions(this,
		  				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
		  	}
		}
		else
		{
	  	  	// Permission has already been granted
	  	  	switch (type)
			{
				case 1:
					setAsSound(itemIndex, 1);
					break;
	
				case 2:
					setAsSound(itemIndex, 2);
					break;
					
				case 3:
					setAsSound(itemIndex, 4);
					break;

				default:
					break;
			}
	  	  	
	  	  	pendingPermissionType = -1;
	  	  	pendingPermissionTrack = -1;
		}
	}
    
    /**
     * Two-button dialog whose OK and Cancel share yesNoListener, which must switch on the which
     * argument. Dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String      msg,
    		DialogInterface.OnClickListener yesNoListener,
    		DialogInterface.OnCancelListener cancelListener)
    {
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(msg)
    		.setPositiveButton(android.R.string.ok, yesNoListener)
    		.setNegativeButton(android.R.string.cancel, yesNoListener)
    		.setOnCancelListener(cancelListener)
    		.create()
    		.show();
    }
    
    /**
     * First permission step on API 23 and later. It asks the user, then opens the system screen
     * where this package can be allowed to change system settings. onActivityResult with request
     * code 50 resumes the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
			    {
			    	@Override
			    	public void onClick(DialogInterface dialog, int which)
			    	{
			    		switch (which)
			    		{
			    			case DialogInterface.BUTTON_POSITIVE:
			    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    				intent.setData(Uri.parse("package:com.pelnevik.syekh.habaib.bossarponapp"));
			    				startActivityForResult(intent, 50);
			    				break;
			    				
			    			default:
			    			case DialogInterface.BUTTON_NEGATIVE:
			    				pendingPermissionType = -1;
			    				pendingPermissionTrack = -1;
			    				break;
			    		}
			    	}
			    },
			    new DialogInterface.OnCancelListener() 
				{
				    @Override
				    public void onCancel(DialogInterface dialog)
				    {
				    	pendingPermissionType = -1;
				    	pendingPermissionTrack = -1;
				    }
				});
	}
    
    /**
     * Below API 23 there is no such runtime grant, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
    	boolean canWrite = true;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
  	  	{
    		canWrite = Settings.System.canWrite(this);
  	  	}
    	
    	return (canWrite);
    }
    
    /**
     * True only when the service reference is set, a local list exists and isSamePlaylist says the
     * service holds it. It gates the service broadcasts, the seek bar, the play/pause display and
     * the previous/next buttons.
     */
    private boolean isPlayingCurrent()
	{
		boolean isCurrent = true;
	  	
	    if (audioService == null)
	    {
	    	isCurrent = false;
	    }
	    else if (playlist == null)
	    {
	    	isCurrent = false;
	    }
	    else
	    {
			// The audio service must be using the same playlist
			if (!playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				isCurrent = false;
			}
	    }
	    
		return (isCurrent);
	}

    /**
     * Rebuilds the transport bar from service state. When the service is on this list and
     * prepared, it sets max and total time, position, the title and the seek listener, and starts
     * the poll if playing. The title is only replaced when no view, no text or the no-track text
     * is showing, so broadcast titles and errors stay. Otherwise the bar is disabled, the times
     * are zeroed, the no-track title is shown and the rows are redrawn.
     */
    private void refreshPlayerUi()
    {
        // Sync up progress bar
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
    		// seekBar is looked up again on each call because onStop clears it. The controls are
    		// only enabled for playback of this list.
    		if (audioService != null && isPlayingCurrent())
    		{
    			// Enable controls
    	    	seekBar.setEnabled(true);

    			// Update UI
	    		if (audioService.isPrepared())
				{									
					String text;
					
					// Refresh seek bar top position
					seekBar.setMax(audioService.getDuration());
								
					// Sync up track title
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					// Sync up current time
					int pos;
				
					// -1 means the service has no position yet, and the bar and label then restart
					// at zero.
					pos = audioService.getPosition();
					if (pos != -1)
					{
					  	seekBar.setProgress(pos);
						text = TimeFormat.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
									
					setCurrentTimeText(text);
		
					// Sync up total time
					text = "0:00";
	
					int duration;
					
					duration = audioService.getDuration();
					// A duration of -1 leaves the total at 0:00, as set just above.
					if (duration != -1)
						text = TimeFormat.format(duration);
					setTotalTimeText(text);
					
					// Posting here restarts the once-per-second poll after onStart or a Playing
					// broadcast.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Connect seekbar up to audio service
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						// Only user drags seek, and only while the service is on this list.
						// setProgress calls from the poll arrive with fromUser false and are
						// ignored. While the service is bound, the label follows the drag.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrent())
									audioService.seekTo(position);
								
								setCurrentTimeText(TimeFormat.format(position));
							}
						}
					}
				
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}				
				});

				// Update play/stop button
			  	updatePlayButtons(audioService.isPlaying());
    		}
    		else
    		{
    	    	// Not current: everything resets, including a redraw of the rows so no row keeps a
    	    	// playing indicator.
    	    	seekBar.setEnabled(false);
    	    	seekBar.setProgress(0);
			  	updatePlayButtons(false);
    	    	setCurrentTimeText("0:00");
    	    	setTotalTimeText("0:00");
    	    	setTrackTitle(getString(R.string.no_track));
    	    	showTitleText();
  				RecyclerView.Adapter adapter = recyclerView.getAdapter();
  				if (adapter != null)
  				{
  				    adapter.notifyDataSetChanged();
  				}
			}
    	}
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when the caller says playing and the
     * service is on this list, so playback from another screen shows the play button here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
    	boolean playing = (isPlaying && isPlayingCurrent());
    	
        // Sync up play button
    	if (playButton == null)
    	{
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		if (playing)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	// Sync up pause button
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		if (playing)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Stops the paused-state blink and forces the time label visible. It does nothing when the
     * label has not been looked up yet.
     */
    private void showTitleText()
    {
        // Stop blinking and keep the current time visible
        if (titleBlinker != null &&
        	currentTimeView != null)
    	{
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Collapses the refresh item's action view when the menu exists. It also clears
     * progressRunning, so a recreated menu does not restart the spinner.
     */
    void stopRefreshSpin()
    {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
    }
    
    /**
     * Expands the refresh item's action view at once when the menu exists. Otherwise it records
     * progressRunning so onCreateOptionsMenu expands the view once the item is created.
     */
    private void updateRefreshMenu()
    {
		boolean startProgress;
		
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else
		{
		  	// Spin the progress indicator once the menu gets created
		  	startProgress = true;
		}
		progressRunning = startProgress;
    }
    
    /**
     * The manager service takes the playlist from the static setLoadedPlaylist slot rather than
     * from the intent. That slot must therefore be filled before startService.
     */
    private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.action.SAVE", null, this, Audio428969_PlaylistManager.class);

		// Set playlist file name
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio428969_playlist.json");

		// Save playlist in manager
		Audio428969_PlaylistManager.setLoadedPlaylist(playlist);
		
		// Save playlist
		startService(intent);
	}

	/**
	 * maxCacheAge is in milliseconds and goes to the manager with the fixed file name.
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that follow.
	 */
	private void loadPlaylist(long maxCacheAge)
	{
		Intent intent;

		intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.action.LOAD", null, this, Audio428969_PlaylistManager.class);
		
		// Set playlist file name
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio428969_playlist.json");

		// Set max cache age
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		
		// Load playlist
		startService(intent);
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences, a file separate from
	 * getPrefs, so refreshList can scroll back to it. -1, meaning no row is fully visible, becomes
	 * 0. The local list's player state and current index are stored alongside when a list exists.
	 * Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so later comparisons see the text the
	 * UI is meant to show.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
			
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
		    trackTitleView.setText(newTitle);
		}
	}

	private void setTotalTimeText(String text)
    {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
    }

	private void setCurrentTimeText(String text)
    {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
    }
	
	/**
	 * Empty or null text is ignored. The single Toast is reused and shown for the short duration.
	 */
	private void showToast(String newText)
    {
		if (newText != null &&
			newText.length() > 0)
		{
			if (toast == null)
			{
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(newText);
				toast.show();
			}
		}
    }
	
	/**
	 * Checks run in order: external storage mounted, a local list, a valid row, not a live stream,
	 * and telephony when setting a ringtone (type 1). Only then is SetRingtoneService started with
	 * the item, the list's folder and the sound type. Each failed check shows a long toast
	 * instead.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
			
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null)
				{
					if (item.source.isLive())
					{
						String typeName = getSoundTypeName(soundType);
						
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() &&
							soundType == 1)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{					
						Intent intent = new Intent(this, SetRingtoneService.class);
					
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_TYPE", soundType);						
						startService(intent);
					}
				}
				else
				{		
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();

				}
			}
			else
			{								
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
		    String typeName = getSoundTypeName(soundType);
			
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}
  	
	/**
	 * Named preferences file shared by the shuffle and repeat settings. It is separate from the
	 * activity's own preferences, which hold the scroll position.
	 */
	private SharedPreferences getPrefs()
    {
		return getSharedPreferences("com.pelnevik.syekh.habaib.bossarponapp.AudioActivity", MODE_PRIVATE);
    }
    
  	/**
  	 * Attaches the list to the RecyclerView, creating the adapter on first use with this activity
  	 * as context and listeners. It then restores the saved scroll row and handles pending
  	 * auto-play. Example: autoPlayTrack 2 with the service stopped plays track 2, while a service
  	 * paused on this same list plays nothing; either way the request is consumed. Without a list
  	 * or a bound service, the requests stay pending for onServiceConnected.
  	 */
  	private void refreshList()
  	{
  		RecyclerView.Adapter adapter;
  		
  		if (recyclerView == null)
  			return;
  		
  		adapter = recyclerView.getAdapter();
  		if (adapter == null)
  		{
	  		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio428969));
  		}
  		else
  		{
			((PlaylistAdapter) adapter).setPlaylist(playlist);
  		}
  		
   		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
		  	int listIndex = preferences.getInt("listIndex", 0);
		  	
		  	if (layoutManager != null)
			{
		  		layoutManager.scrollToPosition(listIndex);
			}
		}
  		
  		if (playlist != null &&
  			audioService != null)
  		{
  			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Play if stopped, or if paused on another playlist
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
					return;
				
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Play if stopped, or if paused on another playlist
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
  			
  			pendingAutoPlay = false;
  		}
  	}

  	/**
  	 * Starts an expansion. An empty AUTOMATIC playlist goes into the manager's static slot,
  	 * carrying the fixed storage key, the stored modes and this class's name as id. The intent
  	 * names the resource arrays to fill it from and asks the manager to save afterwards.
  	 * PlaylistManagerReceiver picks up the result on PLAYLIST_EXPANDED, and the refresh spinner
  	 * runs until then.
  	 */
  	private void expandPlaylist()
	{
		Intent intent;

		// Uses the application context for the component, unlike loadPlaylist and savePlaylist.
		intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio428969_PlaylistManager.class);

		// Set up for expansion
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Set playlist key (fixed)
		expander.storageKey = "Audio428969/playlist_743888_688754_428969";
		
		// Set the type we want
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;

		// Set user prefs for playback
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		// Set owner class name
		expander.id = getClass().getName();
		
		// The manager gets the playlist now
		Audio428969_PlaylistManager.setLoadedPlaylist(expander.build());

		// Set up parameters for expansion
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio428969_track_files);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio428969_track_titles);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio428969_track_descriptions);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio428969_track_types);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio428969_playlist.json");
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Expand playlist
		startService(intent);
		
		// Show progress indicator
		updateRefreshMenu();
	}
  	
    /*-----------------*/
    /* Activity events */
    /*-----------------*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
		// removed. The refresh item is kept only when refreshNeeded is set, and a spinner
		// requested before the menu existed is started here.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null)
			{
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareOption != null)
				{
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
		  	menu.removeItem(R.id.share);
		}
				
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressRunning)
				updateRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	  	// Runs each time the menu opens, so the checked shuffle and repeat entries mirror the
	  	// stored modes, including changes made through the indicator buttons.
	  	MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem selectedMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				
				if (selectedMenuItem != null)
				{
					selectedMenuItem.setChecked(true);
				}
			}
		}
	  	
	  	MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				int selectedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				
				MenuItem selectedMenuItem = repeatSubMenu.findItem(selectedId);
				if (selectedMenuItem != null)
				{
					selectedMenuItem.setChecked(true);
				}
			}
		}
		
    	return (super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex;
		
		// Context items carry the row index as their item id and the action as their group id,
		// matching how onContextMenuCreated adds them. An id of -1 goes to the superclass.
		itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
			// Track info: stores the row and shows progress dialog 3, whose onPrepareDialog starts
			// the metadata lookup.
			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem audioItem;
					
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
					  	audioItem.source.isLive();
					  	
					  	trackInfoItem = audioItem;
					    showDialog(3);
					}
				}
				break;
			
			// Setting a sound needs two grants in turn. The write-settings grant comes first,
			// through the system screen when it is missing, then the storage write permission
			// inside setSoundWithPermission.
			case 1:
				// Set as ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
				  	{
						setSoundWithPermission(1, itemIndex);
				  	}
					else
					{
					  	requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
									
			case 2:
				// Set as notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
				  	{
						setSoundWithPermission(2, itemIndex);
				  	}
					else
					{
					  	requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
				
			case 3:
				// Set as alarm
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
				  	{
						setSoundWithPermission(3, itemIndex);
				  	}
					else
					{
					  	requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
				
			case 4:
				// Share
				if (shareMenuEnabled)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem;
				
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String listeningTo;
							
					    	// The share text is the formatted track line. The fallback to the
					    	// activity's name applies only when that line is empty.
					    	listeningTo = formatTrackTitle(audioItem);
					    	if (listeningTo.length() == 0)
					    	{
					    		listeningTo = getString(R.string.listening_to, ActivityStyleResolver.resolveName(this, themeColor));
					    	}
					    	
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{		
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				
						}
					}
					else
					{								
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
		
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
				
			// Downloads the row into the cache and plays it. The PLAY intent for this row and
			// playlist is wrapped in a PendingIntent, which is handed to the cache download as its
			// auto-play intent. With the cache service bound it is called directly; otherwise a
			// DOWNLOAD intent carries the same pending intent.
			case 11: // Download and play a file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.source.isLive())
					{
					  	// Fresh request codes from IdGenerator keep each PendingIntent distinct.
					  	// With flag 0, a request that matched an existing PendingIntent by intent
					  	// and request code would reuse that existing one, extras included.
					  	int intentId = IdGenerator.next();
					  	Playlist currentPlaylist = playlist;
					  	String title = audioItem.title;
					  	
				    	Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.PLAY", null, this, AudioService.class);
				    	intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", itemIndex);
				    	intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);

					    // Add playlist to intent (if any)
					    if (currentPlaylist != null)
					    {
					    	intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_ID", currentPlaylist.id);
					    }
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_MANAGER_PREFIX", Audio428969_PlaylistManager.getActionPrefix());

						if (title != null &&
							!title.isEmpty())
						{
							intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TITLE", title);
						}
					    
					    // Add playlist load pending intent
					    Intent playlistLoadIntent = Audio428969_PlaylistManager.createLoadIntent(this, "Audio428969_playlist.json");
					    intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_LOAD_INTENT",
					    		PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
					    
				    	// A null result leaves the track unplayed, shows an error toast and
				    	// consumes the menu event.
				    	PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);
			    		if (pendingIntent == null)
			    		{
			    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    			return true;
			    		}
					    
					    if (audioCacheService != null)
					    {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
					    }
					    else
					    {
						  	Intent downloadIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						  	downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", audioItem.uri);
						  	downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY", true);
						  	downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY_INTENT", pendingIntent);
						  	
						  	startService(downloadIntent);
					    }

					    getBroadcastEvent();
					    getActivityTitleForAnalytics();
					}
				}
				
				break;
			}
									
			// Download only, with auto-play off. Live streams and non-downloadable rows are
			// skipped.
			case 12: // Download a file to disk cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.source.isLive())
					{
					    if (audioCacheService != null)
					    {
							audioCacheService.downloadItem(audioItem.uri);
					    }
					    else
					    {
						  	Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						  	intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", audioItem.uri);
					  		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY", false);
						  	
					    	startService(intent);
					    }
					}
				}
				
				break;
			}
			
			// Cancels a download. This needs the bound cache service and has no intent fallback.
			case 13: // Clear the item from the cache
			{
				if (playlist != null &&
					audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			
				break;
			}
			
			// Both play groups behave alike: playTrack pushes the list to the service and starts
			// the row.
			case 14: // Play selected track
			case 15:
			{
				playTrack(itemIndex);
				
				getBroadcastEvent();
				getActivityTitleForAnalytics();
				break;
			}
				
			// Pause and stop only act when the service holds this list and the row is playable.
			// The pending track and pending play are reset before the intent is sent.
			case 16: // Pause playing item
				if (audioService != null &&
					playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.canPlayItem(itemIndex))
					{
					  	audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);
						
						// Send pause event to service
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17: // Stop playing item
				if (audioService != null &&
					playlist != null)
				{
				  if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						  playlist.canPlayItem(itemIndex))
					{
					  	audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);
						
						// Send stop event to service
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// Rewind. For this list's playback, the service seeks to 0 and the cached progress is
			// cleared. For other rows only the cached progress is cleared, which needs the bound
			// cache service. Rows are redrawn only when something was reset.
			case 18: // Reset playback position to start of file
			{
				boolean reset = false;
				
				if (audioService != null &&
					playlist != null)
				{
				  if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						  playlist.canPlayItem(itemIndex))
					{
					  	audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);	
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null)
					{
					    // The row's uri is looked up by index so its cached resume point drops to
					    // 0.
					    audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						reset = true;
					}
					
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
						  	adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
				
			// Deletes the cached file directly or, without a bound cache service, through a DELETE
			// intent.
			case 19: // Delete the cached file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						  	intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", audioItem.uri);
						  	
						    startService(intent);
						}
					}
				}
			
				break;
			}
				
		    default:
		    	return (super.onContextItemSelected(item));
		}
		
		return (true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio428969_activity_title);
				
		// Create music controls
	  	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	  	if (stub != null)
	  	{
			stub.setLayoutResource(R.layout.music_controls);
		  	// setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their
		  	// own layout. A failed inflate hides the stub.
		  	stub.setInflatedId(-1);
		  	if (stub.inflate() == null)
		  		stub.setVisibility(View.GONE);
	  	}

	  	// Wire up play button
	  	if (playButton == null)
	  	{
	  		playButton = (ImageButton) findViewById(R.id.play);
	  	}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
	  	// Wire up pause button
	  	if (pauseButton == null)
	  	{
	  		pauseButton = (ImageButton) findViewById(R.id.pause);
	  	}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
				
		// Wire up prev button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
				
		// Wire up next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		// Wire up shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		// Wire up repeat indicator
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		// Needs R.id.recycler in the layout. The linear layout manager is kept so scroll positions
		// can be saved and restored.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
		{
			themeColor = ActivityStyleResolver.resolve(this);
		}
		
		boolean autoShowTrackInfo = false;
		
		// Restores the fields written in onSaveInstanceState, under the same keys. A saved track
		// info item means a lookup was in progress, which counts as showing track info when the
		// cache age is picked below.
		if (savedInstanceState != null)
		{
		  	autoShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		  	showingTrackInfo = autoShowTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		  	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		  	if (trackInfoItem != null)
		  		autoShowTrackInfo = true;
		  	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		  	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		  	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		  	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		  	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		  	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		  	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
		  	progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		  	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		  	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// The launching intent may ask for a track to start once the list and service are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		
		// When the manager is idle, an expandable list is loaded from its saved file. A plain list
		// is instead built synchronously from the four resource arrays and shown at once.
		if (!Audio428969_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio428969_track_types, R.array.Audio428969_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Use a one-day cache unless track info is being shown
				long maxCacheAge = ((!showingTrackInfo &&
									 !autoShowTrackInfo) ? 86400000L : 0L);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info is
				// involved.
				loadPlaylist(maxCacheAge);
			}
			else
			{
				// Create a playlist from local resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				// Fixed key for resource playlists
				expander.storageKey = "Audio428969/playlist_743888_688754_428969";

				// withResources fills the expander from the files, titles, descriptions and track
				// type arrays. The fixed storage key matches the one expandPlaylist uses.
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Audio428969_track_files,
						R.array.Audio428969_track_titles,
						R.array.Audio428969_track_descriptions,
						R.array.Audio428969_track_types);

				resourceExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
				
				// Set user prefs for playback
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				
				// Set owner class name
				resourceExpander.id = getClass().getName();
				
				playlist = resourceExpander.build();
					
				refreshList();						    	
			}
		}
		else
		{
		  	// A broadcast will arrive once the playlist is loaded or expanded
			if (savedInstanceState == null)
			{
			  	// While the manager is busy, the result arrives by broadcast. A fresh start
			  	// recomputes the expandable and refresh flags, while a recreated activity keeps
			  	// the saved ones.
			  	refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio428969_track_types, R.array.Audio428969_track_files);
			}

			// An expansion in progress shows the spinner now, or as soon as the menu exists.
			if (Audio428969_PlaylistManager.isExpanding(this))
			{
			  	// Show progress indicator
				updateRefreshMenu();
			}
		}
				
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);

		// Get initial display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 asks for the toolbar theme's default colour.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
    	// Managed dialogs: onCreateDialog builds each one once, and onPrepareDialog refreshes it
    	// on every showDialog. Id 2 is the track info dialog, whose inflated view is kept for
    	// onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress dialog shown
    	// while metadata loads.
    	switch (id)
		{
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			
    			return new android.support.v7.app.AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						showingTrackInfo = false;    						
    					}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener()
    				{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
    				})
    				.create();

    		case 3: // Getting track info
    		{
      			ProgressDialog progressDialog = new ProgressDialog(this);
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    			{			
						@Override
						public void onCancel(DialogInterface dialog)
						{
						  	// Cancelling the progress dialog stops the lookup and removes the
						  	// dialog, so the next request builds a fresh one. If the task already
						  	// finished, showTrackInfo has cleared it and nothing happens.
						  	if (trackInfoTask != null)
							{
							  	trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}				
    			});  
    			
    			return progressDialog;
    		}

    		default:
    			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// Repeat entries need a local list and then count as handled. Shuffle entries leave
			// handled false, so the superclass sees them too.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			// The current scroll row is saved first, so refreshList can restore it once the
			// expanded list arrives.
			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();
				
		  		getBroadcastEvent();
		  		getActivityTitleForAnalytics();
		  		
		  		handled = true;
		  		break;
				
			// This menu item only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
				break;
				
			case R.id.share:
				{
					String text = "";
					
					// Prefers the service's now-playing text, skipping the no-track text, plus the
					// uri of a remote current item. Without a prepared service, it formats the
					// local current track instead. An empty result falls back to the activity's
					// name.
					if (audioService != null &&
						audioService.isPrepared())
					{
						String listeningTo = audioService.getNowPlayingText();
						if (listeningTo != null &&
							listeningTo.length() > 0 &&
							!listeningTo.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, listeningTo);
						}
						
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null &&
							audioItem.isRemote())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							
							text += audioItem.uri;
						}
					}
					else
					{
						if (playlist != null &&
							playlist.getCurrentIndex() != -1)
						{
							text = formatTrackTitle(playlist.getCurrentItem());
						}
					}
					
			    	if (text.length() == 0)
			    	{
			    		text = getString(R.string.listening_to, ActivityStyleResolver.resolveName(this, themeColor));
			    	}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);

				  	startActivity(intent);
				    
				    handled = true;
				}
				break;
				
			// Stop needs no playlist check and counts as handled even without a service.
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Send stop event to service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				
				break;
			}

			default:
				break;
		}
	
		if (!handled)
		{
			return (super.onOptionsItemSelected(item));
		}
		
		return (true);
	}
	
	@Override
	protected void onPause()
	{
		// Saves the scroll row and playback state on every pause, so a recreated activity can
		// restore them.
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Case 3 picks the metadata source. A live stream is queried only when its uri differs
		// from lastBadHtml; otherwise empty info is shown at once. An asset opens a file
		// descriptor for AssetInfoTask, and anything else goes to ItemInfoTask by uri. Results
		// arrive through showTrackInfo or the tasks' detail callbacks.
		super.onPrepareDialog(id, dialog);
		
    	switch (id)
		{
			case 3: // Getting track info
			{
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;
							ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new MetadataTask.Listener()
							{	
								@Override
								public void onMetadataTaskFinished(
									String status,
									boolean isNew,
									TrackInfo trackInfo)
								{
									showTrackInfo(audioItem, trackInfo);
								}				
							});
							trackInfoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[] { audioItem.uri });
							return;
						}

						showTrackInfo(audioItem, TrackInfo.empty());
						return;
					}

					trackInfoItem = audioItem;
					
					MetadataTask.Listener listener = new MetadataTask.Listener()
					{
						@Override
						public void onMetadataTaskFinished(
							String status,
							boolean isNew,
		    				TrackInfo trackInfo)
						{
							showTrackInfo(audioItem, trackInfo);
						}				
					};	
					
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio428969TrackDetailsCallback(this, audioItem));
						trackInfoTask = assetInfoTask;

						try
						{
							String assetFileName = audioItem.uri;
							// An asset path is prefixed with the playlist folder when one is set,
							// for example folder "f" and uri "x" give "f/x". While the list still
							// loads there is none.
							String uriPath = playlist != null ? playlist.folder : null;
					
							if (uriPath != null &&
								!"".equals(uriPath))
							{
								assetFileName = uriPath + "/" + assetFileName;
							}
							
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
							return;
						}
						catch (IOException e)
						{
							// A missing or unreadable asset still opens the info dialog with null
							// metadata, so loadTrackInfo shows only the title and description.
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null)
							{
							  	handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, null);
									}						  
								});
							}
							return;
						}
					}

					ItemInfoTask itemInfoTask = new ItemInfoTask(new Audio428969TrackDetailsCallback(this, audioItem));
					trackInfoTask = itemInfoTask;
					itemInfoTask.execute(new String[] { audioItem.uri });
					return;
				}

				// Nothing to get info for: close the progress dialog and say so, on the UI thread
				if (handler != null)
				{
				  	// With no item recorded, the error handler is posted so the progress dialog is
				  	// dealt with on the UI thread.
				  	handler.post(new Audio428969TrackInfoErrorHandler(this));
				}				
					
				break;
			}
				
			case 2: // Track info
				// Each section shows its heading, divider and text only when its text is
				// non-empty; the sections are artist, album, year, stream statistics and
				// description. A missing title shows the no-title string.
				if (showingTrackInfo &&
					trackInfoView != null)
				{
					TextView textView;
	
					// Set title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String text;
						
						text = trackInfoTitle;
						if (text == null ||
							text.length() == 0)
							text = getString(R.string.track_has_no_title);
						textView.setText(text);
					}
		
					// Set artist
					View headerView;
					View lineView;
					
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
					{						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					// Set album
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
					{						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
	
					// Set year
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
					{						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
	
					// Set shoutcast text
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
					{						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
	
					// Set description
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
					{						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll offset is applied after layout, once the
								// description text has been measured.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				
				break;
		}
	}
		
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
	  	// Request codes are the menu group ids from setSoundWithPermission, and code 3 maps to
	  	// alarm sound type 4.
	  	switch (requestCode)
  	  	{
  	  		case 1:
  	  		{
	  	  		// If request is cancelled, the result arrays are empty.
  	  			if (grantResults.length > 0 &&
  	  				grantResults[0] == PackageManager.PERMISSION_GRANTED)
  	  			{
					setAsSound(pendingPermissionTrack, 1);
  	  			}
				break;
  	  		}
  	  			
  	  		case 2:
  	  		{
  	  			if (grantResults.length > 0 &&
  	  				grantResults[0] == PackageManager.PERMISSION_GRANTED)
  	  			{
					setAsSound(pendingPermissionTrack, 2);
  	  			}
				break;
  	  		}
  	  			
  	  		case 3:
  	  		{
  	  			if (grantResults.length > 0 &&
  	  				grantResults[0] == PackageManager.PERMISSION_GRANTED)
  	  			{
					setAsSound(pendingPermissionTrack, 4);
  	  			}
				break;
  	  		}
  	  			
  	  		default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
  	  	}
	  	
	  	// Pending state is cleared after every result, including codes handed to the superclass.
	  	pendingPermissionType = -1;
  	  	pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// Back from the write-settings screen: if the grant is now there, the stored request
			// continues into the storage permission step, which stores it again. Otherwise the
			// request is dropped.
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists react to a restart. An EXPANDED status re-runs the expansion, a
		// SAVED status reloads the saved file with a one-day cache age, and any other status
		// leaves the list alone.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio428969_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as retained for a configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys must match those read in onCreate. The dialog's scroll offset is captured only
		// while the dialog is showing; otherwise TrackInfoScrollY is absent and onCreate restores
		// 0.
		super.onSaveInstanceState(savedInstanceState);

		// Save data about interface here
		if (trackInfoItem != null)
		{
		  	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
	  	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			View view = trackInfoView;
			if (view != null)
			{
				view = view.findViewById(R.id.scrollview);
				if (view != null)
				{
		  			trackInfoScrollY = view.getScrollY();
		  			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
	  	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Binding uses the START action with player type 0 and BIND_AUTO_CREATE, so the service is
		// created if needed. serviceBindRequested prevents a second bind before
		// onServiceConnected.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound &&
			!serviceBindRequested)
		{
			serviceBindRequested = true;
			
			// Bind to the audio service
			Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// Registered on the local broadcast manager, so only broadcasts sent through it within
			// this app arrive.
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
		 	audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		// Listen for ringtone broadcasts
		if (setRingtoneReceiver == null)
		{			
			IntentFilter ringtoneFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		// Listen for playlist manager broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio428969.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Sync up playback UI
		refreshPlayerUi();
	}
	
	@Override
	protected void onStop()
	{
	  	super.onStop();

	  	// Saves an expandable list unless the manager is already saving or expanding. It then
	  	// cancels the cache task, unbinds, unregisters the receivers, drops the cached views so
	  	// they are found again, and stops the spinner.
	  	if (playlistExpandable &&
	  		!Audio428969_PlaylistManager.isSavingOrExpanding(this))
	  	{
		  	// Save playlist
	  		savePlaylist();
	  	}
	  	
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect service
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// Disconnect receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With seekBar null, progressRunnable stops rescheduling on its next run.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpin();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels a running metadata lookup and drops the service reference before the superclass
		// tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	
	/*------------------------*/
	/* PlaylistAdapter events */
	/*------------------------*/
	
	@Override
	public final void onContextMenuCreated(ContextMenu menu, int itemIndex)
    {
		// Builds the row's long-press menu; each entry's id is the row index and its group id is
		// the action, which onContextItemSelected switches on. Track info appears only when the
		// row has an item, and the ringtone entry also needs telephony. An invalid index gets no
		// entries.
		if (playlist != null &&
			playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled &&
				hasTelephony())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * Negative indexes are ignored; any other index starts that row playing.
	 */
	@Override
    public final void onTrackSelected(int itemIndex)
	{
		// Ignore invalid indexes
		if (itemIndex < 0)
		{
			return;
		}

		// Start player
		playTrack(itemIndex);
		
		getBroadcastEvent();
		getActivityTitleForAnalytics();
    }

	/**
	 * Makes the row current locally, hands the whole list to the service with pending play
	 * cleared, and sends a PLAY intent for the row. Nothing is sent unless the adapter has an item
	 * at that index and the service reference is set. When the connection flag is down, the same
	 * intent binds the service and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int itemIndex)
	{
		PlaylistAdapter adapter;
		
		// Update playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}
		
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
		if (item != null && audioService != null)
		{
			Intent intent;
		  	
			// Set new playlist in audio service
			audioService.setPlaylist(playlist);
			audioService.pendingTrack = 0;
			audioService.setPendingPlay(false);

			// Play requested track
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", itemIndex);

			startService(intent);
				
			// Forces the title view to be looked up again on the next setTrackTitle.
			trackTitleView = null;
				
			if (!serviceBound)
			{
				serviceBindRequested = true;
				
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
  		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}
  	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio428969_activity_title));
	}
  	
	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
  	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}
  	
	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (themeHelper.isReachable(this, "material"));
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		// Play sends the local current index, or 0 without a list, with player type 0. Previous
		// and next go through the service only for this list's playback. Otherwise they just move
		// the local current index and redraw the rows, without starting playback.
		switch (view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					// Send play event to service
					audioService.setPlaylist(playlist);
					audioService.pendingTrack = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getBroadcastEvent();
					getActivityTitleForAnalytics();
				}								
				break;
				
			case R.id.pause:				
				if (audioService != null)
				{
					// Send pause event to service
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}								
				break;
				
			case R.id.stop:				
				if (audioService != null)
				{
					// Send stop event to service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}								
				break;
				
			case R.id.prev:
				if (isPlayingCurrent())
				{
					Intent intent;
					
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
						    adapter.notifyDataSetChanged();
						}							
					}
					else
					{								
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.next:
				if (isPlayingCurrent())
				{
					Intent intent;
					
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
						    adapter.notifyDataSetChanged();
						}							
					}
					else
					{								
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
		    	break;
		    	
			case R.id.indicator_shuffle:
			{				
				// Toggles between sequential and shuffle, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Turn on shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Turn off shuffle
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}		
				break;
				
			case R.id.indicator_repeat:
			{				
				Playlist.RepeatMode repeatMode;
				
				repeatMode = getRepeatMode();
				
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (repeatMode)
				{
					case OFF:
						// Turn on repeat of this song
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						// Turn on repeat of all songs
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						// Turn off repeat
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		    	
		    	break;
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the banner into the content layout after the superclass's delayed ad handling.
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}
	
	@Override
	protected void setContentView()
	{
		// Supplies the activity layout, which must contain the recycler that onCreate uses without
		// a null check.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor)
	{
		// -1 means no vibrant colour was found; otherwise the colour becomes the controls bar
		// background. The body text colour, which may itself be -1, then drives
		// applyToolbarColors.
		if (vibrantColor != -1)
		{
		  	toolbarColor = vibrantColor;
			
			// Set music controls background
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyToolbarColors(bodyTextColor);
	}
	
	/**
	 * Palette colour last applied to the music controls background.
	 */
	private int toolbarColor;
}
