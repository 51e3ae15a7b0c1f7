/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * a PlaylistAdapter, and hands it to a bound AudioService that plays it. Buttons, the options menu
 * and the per-row context menu turn into start-service intents or direct calls on the bound
 * service. Three local broadcast receivers, registered in onStart and dropped in onStop, bring
 * back playback state, playlist load and expand results, and ringtone results. The playlist field
 * is shared with the service: onServiceConnected, the playlist receiver, mergePlaylist and
 * playTrackAt keep the two in step. Shuffle and repeat modes live in shared preferences and are
 * copied into both lists. Ringtone, notification and alarm requests pass through a write-settings
 * step and a storage permission step, and pendingRequestType and pendingTrackIndex carry the
 * request across the system dialogs.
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio264608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds -1 until onCreate resolves it through ActivityStyleResolver; the share fallbacks later
	 * pass it to resolveName to get the text used when no track text is available.
	 */
	int themeId = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from the codes 1 to 3, which go to the runtime storage permission request and come
	 * back in onRequestPermissionsResult.
	 */
	private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Codes 1 to 3 also serve as the pending request type, so requestStoragePermission and
	 * onRequestPermissionsResult can each map a code back to a RingtoneManager type.
	 */
	private static final int REQ_SET_RINGTONE_PERMISSION = 1;
	private static final int REQ_SET_NOTIFICATION_PERMISSION = 2;
	private static final int REQ_SET_ALARM_PERMISSION = 3;

	/**
	 * Ids for the showDialog / onCreateDialog / onPrepareDialog path: 3 is the spinner shown while
	 * metadata loads, and preparing it starts the fetch; 2 shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static AndromoActivity.MaterialChecker helper = new AndromoActivity.MaterialChecker();

	/**
	 * Hold one ringtone request while a permission dialog or the settings screen is up. Both at -1
	 * means nothing is pending, and each way out (grant, deny, cancel, settings result) puts both
	 * back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a quick run of mode changes replaces the text on screen instead
	 * of queuing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * primaryColor tints play, pause, prev, next and the time and title text; accentColor tints
	 * the shuffle and repeat indicators when they are off. Both start at this default and are
	 * replaced in applyThemeColors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * serviceBound is set only by the connection callbacks. serviceStarting covers the gap between
	 * bindService and onServiceConnected, so onStart and playTrackAt do not bind a second time;
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Gate the context menu entries and their handling; the ringtone entry also needs
	 * hasTelephony.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	/**
	 * Created on the thread that builds the activity; metadata callbacks post through it so dialog
	 * and field updates run there.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * used once, by onServiceConnected or refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Text for the track-info dialog. onSaveInstanceState stores it and onCreate reads it back, so
	 * a recreated activity shows the dialog again with the same content and scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * True when the track-type and file resource arrays need expanding by
	 * Audio264608_PlaylistManager. The list is then loaded and saved as JSON instead of being
	 * built in place, and onStop and onRestart take part in keeping it.
	 */
	private boolean playlistExpandable;
	/**
	 * The running metadata task; it is cancelled from the spinner's cancel listener and from
	 * onDestroy, and cleared when its result is shown.
	 */
	MetadataTask infoTask;
	/**
	 * Compared with a live item's uri in isNewHtml to choose between a fresh stream-info fetch and
	 * an empty result; it is kept across recreation.
	 */
	volatile String lastHtml;
	/**
	 * The item whose info was asked for. It is set before the spinner dialog is shown and read
	 * when that dialog is prepared; it is cleared when the result arrives or the fetch fails or is
	 * cancelled. A non-null value at save time means a fetch was running.
	 */
	AudioItem trackInfoItem;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * When cacheService is null the context menu sends DOWNLOAD and DELETE intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheServiceConnection pendingTask;
	private AudioService audioService;
	/**
	 * Keeps the activity and the service on one playlist as soon as the binding completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference comes out of the LocalBinder and can still be null, which
			// every use below checks for.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			refreshControls();

			// A service paused on this playlist makes the time label start blinking right away,
			// matching what the Paused broadcast does later.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Sync current playlist with the playlist stored in the audio service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: the service holds this same playlist, so its instance is
				// adopted; it holds none or an empty one, so ours is pushed to it; or it holds a
				// different non-empty list, which is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's instance keeps the current index and player state
						// it already holds, and the adapter is pointed at it so the rows show that
						// state.
						playlist = servicePlaylist;
						// Clearing the pending track and pending play keeps the service from
						// starting anything on its own after the hand-over.
						audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Transfer our local playlist to the audio service.
					audioService.setPlaylist(playlist);
					audioService.pendingTrack = 0;
					audioService.setPendingPlay(false);
				}

				// A track from the launching intent wins over a plain refresh; both paths clear
				// needsRefresh, so refreshPlaylistView does not start a second track.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binding the cache service points it at the shared cache file and then makes sure this
		// activity's own cache file is loaded.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.ensureLoaded("Audio264608_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
	 * state for the next tick, so it starts by hiding the label.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Position -1 means the service has no position; the bar is given -1 and the label reads
		// "0:00".
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The updater schedules itself again only while the service plays, so the loop
					// ends on its own after a pause or a stop; refreshControls starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio264608.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static boolean enableByDefault = true;
	/**
	 * Cleared in onCreate. When true, the next refresh with a bound service starts track 0 and
	 * then clears it.
	 */
	private boolean needsRefresh;

	@Override
	protected boolean isParentReachable() {
		// Checks parent reachability through the shared checker with the "material" key.
		return helper.isReachable(this, "material");
	}

	/**
	 * The playlist goes through the manager's static current playlist, not the intent; it must be
	 * stored before startService so the save finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.SAVE", null, this, Audio264608_PlaylistManager.class);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio264608_playlist.json");
		Audio264608_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds: onCreate sends 86 400 000 (one day) normally and 0 while a
	 * track-info dialog is being restored, and onRestart sends 1000 * 60 * 60 * 24, the same day.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.LOAD", null, this, Audio264608_PlaylistManager.class);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio264608_playlist.json");
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs in the background to bring the cache entries in line with the playlist and with what
	 * the player is doing. host must be set before execute; the result is a Boolean that is true
	 * when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio264608 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			if (host.playlist != null && host.cacheService != null) {
				// This flag comes from isWifiConnected and gates each "cached file is usable"
				// check below. With it false, each pinned entry is unflagged and each downloaded
				// entry is reset to NONE.
				boolean isMobileNetworkAllowed = ConnectivityUtil.isWifiConnected();
				// This flag comes from isConnected and gates only the start of queued downloads.
				boolean isMaxConcurrentDownloadsLimitNotReached = ConnectivityUtil.isConnected();

				if (host.audioService != null) {
					// True when the activity's playlist is the one the service holds. Only then is
					// the service's current item used; otherwise an empty placeholder item is
					// compared with each row.
					boolean playlistChanged = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem nowPlaying = (playlistChanged ? host.audioService.getCurrentItem() : AudioItem.empty());
					int max = host.playlist.size();

					// The loop checks isCancelled on each item, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < max; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = host.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isSameItem = item.isSameTrack(nowPlaying);

							// Only items that already have a cache entry are checked; the others
							// are skipped until the cache knows them.
							if (host.cacheService.isLoaded(url)) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								// A pinned entry loses its flag when its file cannot be used any
								// more, for example when the file was removed.
								if (cacheItem.pinned) {
									boolean fileNotFound = !(isMobileNetworkAllowed && host.isCachedFileAvailable(cacheItem.path));

									if (fileNotFound) {
										host.cacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry is flagged when its file exists and is
									// usable, and reset to NONE otherwise; either way the list
									// needs a redraw.
									boolean okay = isMobileNetworkAllowed && host.isCachedFileAvailable(cacheItem.path);

									if (okay) {
										host.cacheService.setItemFlag(url, true);
									}
									else {
										host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued item starts downloading only when connected,
								// downloadable and not a live stream.
								if (isMaxConcurrentDownloadsLimitNotReached && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										host.cacheService.downloadItem(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track on this playlist is set to STOPPED,
									// so only one row shows as active.
									if (!playlistChanged || !isSameItem) {
										host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track on this playlist gets STREAMING or PLAYING from
							// the service while it plays, and PAUSED when paused; a stopped
							// service leaves its status as it is.
							if (playlistChanged && isSameItem) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								}
								else if (host.audioService.isPaused()) {
									host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the pinned and downloaded checks run; no
					// download is started and no play state is set.
					int max = host.playlist.size();

					for (int i = 0; i < max; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = host.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (host.cacheService.isLoaded(url)) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean okay = isMobileNetworkAllowed && host.isCachedFileAvailable(cacheItem.path);

									if (!okay) {
										host.cacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean okay = isMobileNetworkAllowed && host.isCachedFileAvailable(cacheItem.path);

									if (okay) {
										host.cacheService.setItemFlag(url, true);
									}
									else {
										host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService cacheService = host.cacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is always the Boolean made by doInBackground.
			Boolean updated = (Boolean)result;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && updated.booleanValue() && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheTask;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	private TextView titleView;
	private String statusText;

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the playlist index, which onContextItemSelected reads back. An invalid
	 * index adds no entries at all.
	 */
	@Override
	public final void onContextMenuCreated(ContextMenu menu, int playlistIndex) {
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; without one, the header
				// falls back to a generic title.
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as the flag, while notification and alarm
			// sounds need only their flags.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264608_activity_title);
	}

	/**
	 * Negative indexes, such as a row that no longer maps to a track, are ignored.
	 */
	@Override
	public final void onTrackSelected(int playlistIndex) {
		if (playlistIndex < 0) return;

		playTrackAt(playlistIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds "audio_event" from the activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int resid = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resid);
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid index with an item,
	 * not a live stream, and telephony when the type is ringtone. Each failure shows a long toast;
	 * success hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		// Checked first because the ringtone service works with files, and the storage toast names
		// the requested sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request is stored first because the grant arrives later in onRequestPermissionsResult,
	 * which reads the track index from pendingTrackIndex.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		// Three paths: already granted, so act now and clear; a rationale is due, so confirm
		// first; otherwise ask the system directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is read here and not the argument, since the
								// click runs after this method has returned.
								ActivityCompat.requestPermissions(Audio264608.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// With the permission held, the request code picks the sound type; an unknown code
			// does nothing but still clears the pending state.
			switch (requestCode) {
				case REQ_SET_RINGTONE_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_SET_NOTIFICATION_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_SET_ALARM_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio264608.this);
		}
		else {
			return true;
		}
	}

	/**
	 * Sends the user to the system screen that grants write-settings to this package;
	 * onActivityResult picks the request up again from the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int btn) {
				switch (btn) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelnevik.syekh.habaib.bossarponapp"));
						// The result comes back under REQ_WRITE_SETTINGS_PERMISSION, so
						// onActivityResult can tell it apart from other results.
						startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Every handled group returns true even when its flags or checks stop it, so the menu never
	 * falls through to super for them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no playlist index, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			// The three sound groups share one order: the write-settings grant first, then the
			// storage permission, then setAsRingtone.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_SET_RINGTONE_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(REQ_SET_RINGTONE_PERMISSION, index);
					}
				}
			}
			return true;

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_SET_NOTIFICATION_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(REQ_SET_NOTIFICATION_PERMISSION, index);
					}
				}
			}
			return true;

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_SET_ALARM_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(REQ_SET_ALARM_PERMISSION, index);
					}
				}
			}
			return true;

			// The share text is built from the selected row's metadata, not from what is playing
			// now.
			case 4: {
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							String text = buildNowPlayingText(selected);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityStyleResolver.resolveName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			return true;

			// Only the item is stored and the spinner shown; preparing that dialog starts the
			// actual fetch.
			case 6: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						selected.source.isLive();
						trackInfoItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;

			// Download then play: a PLAY intent for the bound service with index, player type 0,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the
			// playlist JSON is wrapped in a PendingIntent and given to the cache as its autoplay
			// intent.
			case 11: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
						// Each PendingIntent takes a fresh request code from IdGenerator, so one
						// download's intent does not replace another that matches it.
						int requestCode = IdGenerator.next();

						Playlist playlistToQueue = playlist;
						String title = selected.title;

						Intent intentToQueue = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.PLAY", null, this, AudioService.class);
						intentToQueue.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", index);
						intentToQueue.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);

						if (playlistToQueue != null) {
							intentToQueue.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_ID", playlistToQueue.id);
						}
						intentToQueue.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_MANAGER_PREFIX", Audio264608_PlaylistManager.getPrefsPrefix());
						if (title != null && !title.isEmpty()) {
							intentToQueue.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TITLE", title);
						}
						Intent intentToLoadPlaylist = Audio264608_PlaylistManager.createLoadIntent(this, "Audio264608_playlist.json");
						// The nested reload intent also gets its own request code.
						intentToQueue.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), intentToLoadPlaylist, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intentToQueue, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carries the same uri, autoplay flag and PendingIntent to
							// AudioCacheService.
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", selected.uri);
								intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY", true);
								intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			return true;

			// Download without playback, with the same downloadable and not-live checks as above.
			case 12: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadItem(selected.uri);
						}
						else {
							intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", selected.uri);
							intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			return true;

			case 13: {
				// Cancelling needs a bound cache service; when none is bound nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
			}
			return true;

			// Both groups play the chosen row through playTrackAt.
			case 14:
			case 15: {
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;

			// Pause acts only when the service holds this playlist and the row can be played; the
			// pending track is cleared first so the service does not start it again.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(index);

					if (isCurrentItem) {
						audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			return true;

			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(index);

					if (isCurrentItem) {
						audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			return true;

			// Restart from the beginning: the current track is seeked to 0 in the service and its
			// saved cache progress reset; another row only has its saved progress reset. Either
			// way the list is redrawn.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(index);
					boolean isStale = false;

					if (isCurrentItem) {
						audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}

						isStale = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						isStale = true;
					}

					if (isStale) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;

			// Removes the cached file for the row, directly or through a DELETE intent when the
			// cache service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selected.uri);
						}
						else {
							intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The share item is forced onto the toolbar, or removed when sharing from the menu is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while a playlist needs expanding, and its reference is
		// saved so startRefreshIcon can spin it later.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spin asked for before the menu existed is started here.
			if (refreshPending) {
				startRefreshIcon();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Goes to the base class's three-argument overload, which receives the inflater as well.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			// The shuffle cases set handled to false, so the base class still gets the item after
			// the mode changes.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			// Repeat choices count as handled only when there is a playlist; the mode is still
			// stored through setRepeatMode in that case.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
			}
			break;

			// Share text comes from the prepared service when possible, then from the playlist's
			// current item, then from the theme name.
			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The service's placeholder "no track" text is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += nowPlaying.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityStyleResolver.resolveName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			// Saves the scroll position and expands the playlist again from the resource arrays.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			// Always shows a toast and does not scroll.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			default:
				handled = false;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll row and the playlist's player state and current index before the
		// activity leaves the front.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the system keeps an instance across a configuration change, and cleared again
		// in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending means a spin is asked for but the menu item is not ready; refreshNeeded means
	 * the menu keeps a refresh item. Both are saved with the instance state.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Loads the banner again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// All receivers use this local broadcast manager, so only broadcasts sent inside the app
		// reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio264608_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 lets the inflated music_controls layout keep its own ids, which
			// onToolbarSwatchReady looks up later.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons may be missing from the layout, so each one gets a listener only when found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev); if (prevButton != null) { prevButton.setOnClickListener(this); }
		ImageButton nextButton = (ImageButton)findViewById(R.id.next); if (nextButton != null) { nextButton.setOnClickListener(this); }
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle); if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat); if (repeatButton != null) { repeatButton.setOnClickListener(this); }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = ActivityStyleResolver.resolve(this);
		}

		boolean restoringTrackInfo;
		// The dialog text, refresh flags and status title come back from the saved bundle; with no
		// bundle nothing is restored.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A stored item means a fetch was running when the activity was saved, which counts as
			// restoring the dialog.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown again before the service reports anything new.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The extra picks a track to start once the service binds or the list is shown.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// Three start paths. When the manager is not busy, an expandable playlist is loaded from
		// the saved JSON, and a fixed one is built straight from the resource arrays. While it is
		// loading or expanding, only the refresh flags are set, and the spinner is shown if an
		// expansion is running; the list then arrives through PlaylistManagerReceiver.
		if (!Audio264608_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio264608_track_types, R.array.Audio264608_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// A fresh start accepts a saved playlist up to a day old; a restore with a dialog
				// passes 0 instead.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			}
			else {
				// A fixed playlist is built at once from the four resource arrays, with the same
				// storage key and id that expandPlaylist uses, so both kinds of list count as the
				// same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio264608/playlist_743888_688754_264608";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio264608_track_files, R.array.Audio264608_track_titles,
					R.array.Audio264608_track_descriptions, R.array.Audio264608_track_types);
				loaded.kind = Playlist.PlaylistKind.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else {
			// On recreation the restored expandable flag is kept; only a fresh start works it out
			// while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio264608_track_types, R.array.Audio264608_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio264608_PlaylistManager.isExpanding(this)) {
				startRefreshIcon();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means "no swatch yet", so colors are taken from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Reports telephony as present when the phone type is anything but NONE, and also when the
	 * manager cannot be got.
	 */
	private boolean hasTelephony() {
		boolean telephonyAvailable = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			int phoneType = tm.getPhoneType();
			telephonyAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		else {
			telephonyAvailable = true;
		}
		return telephonyAvailable;
	}

	/**
	 * True only for a non-null uri that differs from lastHtml.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastHtml));
	}

	/**
	 * Called from metadata callbacks. The task and item are cleared at once, so a save from here
	 * on no longer counts a fetch as running, and the dialog work is posted to the main handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo trackInfo) {
		infoTask = null;
		trackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The spinner is removed, not dismissed, so the next request builds it again
					// through onCreateDialog.
					Audio264608.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The check against TrackInfo.empty() is by reference, so only that shared
					// empty value counts as no stream info.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String nl = System.getProperty("line.separator");

						// With a stream description the title becomes title, a blank line, then
						// the description, for example "Radio" + nl + nl + "Jazz".
						if (trackInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + nl + nl + trackInfo.getDescription();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Five lines joined by the platform line separator: online or offline,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
							getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
							nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
							nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
							nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked so their sections stay hidden when the
					// dialog is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The scroll offset was reset above, so a new result opens at the top.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Dialogs are built once per id and kept until removed.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		switch (which) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int i) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					}).create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling acts only while a task exists: it stops the task, forgets the item
				// and removes the spinner so it is rebuilt next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							Audio264608.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(which);
	}

	/**
	 * Runs each time a kept dialog is shown, so fields and fetches follow the latest state.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dlg) {
		super.onPrepareDialog(which, dlg);

		switch (which) {
			case DIALOG_TRACK_INFO: {
				// Each section below is shown only when its text is non-empty; heading, line and
				// text appear or hide together.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						}
						else {
							text = getString(R.string.track_has_no_title);
						}
						tv.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// otherwise the offset could be beyond the content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			// Showing the spinner is what starts the fetch, so the work restarts when the dialog
			// is shown again after recreation.
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = trackInfoItem;

				if (item != null) {
					// For a live stream a fresh fetch runs only when the uri differs from
					// lastHtml; otherwise an empty result is shown at once.
					if (item.source.isLive()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							Audio264608TrackInfoCallback callback = new Audio264608TrackInfoCallback(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
						else {
							showTrackInfoDialog(item, TrackInfo.empty());
						}
					}
					else {
						trackInfoItem = item;
						Audio264608TrackDetailsCallback callback = new Audio264608TrackDetailsCallback(this, item);

						// Asset items are read through an asset file descriptor, and other items
						// by uri on a separate task.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String uri = item.uri;
								// Asset items are stored relative to the playlist folder. For
								// example, uri a.mp3 with folder F is opened as F/a.mp3. While the
								// list still loads there is none, and the uri is opened as it is.
								String folder = playlist != null ? playlist.folder : null;
								String path = uri;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e) {
								// When the asset cannot be opened the task and item are dropped
								// and a fallback is posted instead of a result.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Audio264608TrackDetailsFallback(this, item));
								}
							}
						}
						else {
							ItemInfoTask task = new ItemInfoTask(callback);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// With no item, as after a recreation that stored none, an error handler is
					// posted in place of a result.
					if (mainHandler != null) {
						mainHandler.post(new Audio264608TrackInfoErrorHandler(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Ticks the submenu entry that matches the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem topMenu = menu.findItem(R.id.shuffle_mode);
		if (topMenu != null) {
			SubMenu subMenu = topMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId = R.id.shuffle_mode_off;

				// Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		topMenu = menu.findItem(R.id.repeat_mode);
		if (topMenu != null) {
			SubMenu subMenu = topMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				// OFF and any unlisted mode keep the "off" entry.
				switch (mode) {
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
					}
					break;
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
					}
					break;
				}

				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds "title (album, genre, year)" with only the parts that are set, for example title
	 * "Song", album "LP", year "1999" gives "Song (LP, 1999)". Remote items add their URI after a
	 * space; an item with no title uses its URI alone; a null item gives empty text. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String genre = item.genre;
				String year = item.year;
				boolean isAlbumSet = (album != null && album.length() > 0);
				boolean isGenreSet = (genre != null && genre.length() > 0);
				boolean isYearSet = (year != null && year.length() > 0);

				itemTitle = title;

				if (isAlbumSet || isGenreSet || isYearSet) {
					itemTitle += " (";

					if (isAlbumSet) {
						itemTitle += album;

						if (isGenreSet) {
							itemTitle += (", " + genre);
						}
						if (isYearSet) {
							itemTitle += (", " + year);
						}
					}
					else if (isGenreSet) {
						itemTitle += genre;

						if (isYearSet) {
							itemTitle += (", " + year);
						}
					}
					else if (isYearSet) {
						itemTitle += year;
					}

					itemTitle += ")";
				}

				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}

					itemTitle += item.uri;
				}
			}
			else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemTitle);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent = null; int id = view.getId();

		// Play hands this playlist to the service and starts the playlist's current index, or
		// index 0 without a playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.pendingTrack = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist, prev goes to it; otherwise only the local
			// cursor moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// The move is marked MANUAL, so the playlist knows it did not come from a
					// finished track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	/**
	 * True only with both a bound service and a playlist, and only when the service holds this
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return false;
	}

	// Moves the playback state of the service's playlist over to the new playlist
	// and hands the new playlist to the audio service.
	private void mergePlaylist(Playlist newPlaylist) {
		// Nothing is merged when the service is not bound or no new list was given.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// The static sync runs before the service's list is compared with the new one.
				Playlist.syncState();

				// When the service's list already has the same content as the current playlist,
				// the index is left alone and only the player state moves over.
				if (!servicePlaylist.isSameContent(playlist)) {
					// A service list that is a different playlist is left untouched, and the new
					// list is not given to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the service's current index only when the new list holds the item the
					// service is playing there. Otherwise look that item up in the new list, first by
					// indexOf and then by URI. The result is -1 when it is missing or when nothing
					// is playing.
					int index = servicePlaylist.getCurrentIndex();

					// Example: the service is at index 3 playing X, and the new list holds X at 5.
					// Index 3 is not X, so indexOf finds 5 and the new list is moved to 5.
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index still -1 or out of range leaves the new list's own current index as
					// it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's state, so the rows show paused or playing
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.pendingTrack = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file present at the path the
	 * cache gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Handles results from the playlist manager, which sends the list through its static current
	 * playlist rather than in the broadcast.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// Worked out before the playlist field is replaced: true when a bound service
				// holds no list or still holds the old one, false when unbound or on another list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null list leaves the current playlist and the screen unchanged.
				Playlist newPlaylist = Audio264608_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The stored modes replace whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is saved straight back, which refreshes the saved copy.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
					}

					// The controls are redrawn, and a service paused on this playlist makes the
					// time label blink.
					refreshControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand a new one.
				expandPlaylist();
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Expansion ends like a load but is not saved here, because the expand request
				// asked the manager to save after expanding.
				Playlist newPlaylist = Audio264608_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
					}
				}

				// The refresh spinner stops even when no list came back.
				stopRefreshIcon();
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS");
				boolean removeIcon = false;

				if (status != null)
				{
					// Only expansion errors stop the spinner; save and load errors change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
						}
						break;

						case ERROR_EXPANDING:
						{
							removeIcon = true;
						} break;
					}
				}

				if (removeIcon)
				{
					stopRefreshIcon();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the service's broadcasts into control updates for this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this playlist, so another screen's
			// playback does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.STATE");
				intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
				// Each state sets the play/pause buttons, and all but Paused stop the blinking.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the new title, switches to the pause button and resets the
					// time to zero.
					case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
					}
					break;
					case Stopped:
					{
						resetSeekBar();
						updatePlayButtons(false);
						stopBlink();

						// The title is cleared only when it shows something other than the "no
						// track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Playing:
					{
						refreshControls();
						updatePlayButtons(true);
						stopBlink();
					}
					break;
					// Paused shows the play button and starts the blinking time label.
					case Paused:
					{
						updatePlayButtons(false);
						startBlink();
					}
					break;
				}

				// Each state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the bar and the time label together.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.NOW_PLAYING_TEXT");

				// An empty text shows "no track"; a new text while the service is stopped clears
				// the title instead of showing stale text.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Playback was stopped but still showing text, so clear the text.
					title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * With no menu item yet, the request is kept in refreshPending and onCreateOptionsMenu starts
	 * it.
	 */
	private void startRefreshIcon() {
		boolean needToSetPending;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needToSetPending = false;
		}
		else {
			needToSetPending = true;
		}

		refreshPending = needToSetPending;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending request.
	 */
	void stopRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	/**
	 * The view is looked up lazily because onStop and the stub inflation can leave the field
	 * unset.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Resets both the bar and the time label to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Play and pause are never visible together. "Playing" needs the flag and this playlist being
	 * the service's, so another screen's playback shows the play button here.
	 */
	private void updatePlayButtons(boolean startPlayback) {
		boolean isPlaying = (startPlayback && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The track comes from pendingTrackIndex, stored when the request was made, since the result
	 * does not carry it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_SET_RINGTONE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQ_SET_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQ_SET_ALARM_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Pending state is cleared after every result, including codes handled by the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the write-settings screen, the permission is checked again and the request goes on
	 * to the storage step only when both pending values are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				// A refused write-settings grant drops the request.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means no title color; the button color is passed on as it is, and -1 there makes
	 * applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(buttonColor);
	}

	/**
	 * With -1 the button color comes from the toolbar theme's default color; if that theme cannot
	 * be resolved, primaryColor keeps its earlier value. The accent is derived from the theme with
	 * the primary as base.
	 */
	private void applyThemeColors(int buttonColor) {
		if (buttonColor == -1) {
			// Take the button color from the toolbar theme.
			int styleResId = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				buttonColor = ThemeAttrs.getDefaultColor(ThemeAttrs.getThemeById(this, styleResId));
				primaryColor = buttonColor;
			}
		}
		else {
			primaryColor = buttonColor;
		}

		// The accent falls back to the primary when no toolbar theme is found.
		accentColor = primaryColor;

		int styleResId = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeById(this, styleResId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		// Shuffle and repeat start in the accent color; updateShuffleIcon and updateRepeatIcon
		// later switch them to the primary when a mode is on.
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Starts the blink only when a helper exists.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the label exists, and forces it visible so a stop between ticks does not
	 * leave the time hidden.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			// SEQUENTIAL resets the icon and uses the accent; SHUFFLE keeps the current drawable
			// and uses the primary color.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
				}
				break;
				case SHUFFLE: {
					color = primaryColor;
				}
				break;
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, redraws, updates the icon,
	 * stores the mode name under PLAYLIST_MODE and shows the message if one was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The list is redrawn because shuffling changes the order the rows show.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's list is shuffled only when there is no local list or matches
					// says the two differ.
					if (playlist == null || !servicePlaylist.matches(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes at once, so a quick getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null) {
			int color;

			// OFF uses the plain icon in the accent; ONE_TRACK uses the single-track icon and
			// ALL_TRACKS the plain icon, both in the primary.
			switch (mode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
				}
				break;
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
				}
				break;
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
				}
				break;
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the local list; the name is stored under REPEAT_MODE
	 * with a direct commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button code; cancelling
		// goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	/**
	 * Shuffle and repeat modes live in this named file; the scroll row and player state go to the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelnevik.syekh.habaib.bossarponapp.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// The stored name defaults to OFF and is turned back into an enum value.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		// mode is null only when getPrefs returned null; then the playlist, the service and
		// finally OFF are tried in that order.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			// refreshPlaylistView scrolls back to this row when the list is shown again.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshControls() {
		// The bar is looked up on each call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise everything is
			// reset and shows "no track".
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The bar's range is the track duration, so progress values are positions.
					seekBar.setMax(audioService.getDuration());

					// The service title is used when no title is shown yet or the title is the "no
					// track" text, so an error or status title is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String posText;

					if (position != -1) {
						seekBar.setProgress(position);
						posText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						posText = "0:00";
					}

					setCurrentTime(posText);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// Posting while playing starts the once-a-second updater loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				// This branch redraws the list too, so rows drop any playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so onSaveInstanceState and the
		// broadcast checks see the title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Makes the adapter on first use with this activity as all three listeners, then points it at
	 * the current playlist and scrolls back to the saved row.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264608));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int retainedListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(retainedListIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// The launch track starts only when the service is stopped, or paused on a
				// different playlist; autoPlayTrack is cleared even when nothing started.
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Only start the requested track if the service is idle
				// or is paused on another playlist.
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				}
				else if (audioService.isPaused()) {
					if (!isPlayingPlaylist) {
						playTrackAt(autoPlayTrack);
					}
				}

				autoPlayTrack = -1;
			}
			else if (needsRefresh) {
				// A refresh starts track 0 under the same rule.
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrackAt(0);
				}
				else if (audioService.isPaused()) {
					if (!isPlayingPlaylist) {
						playTrackAt(0);
					}
				}
			}
			else {
				// With no launch track and no refresh, needsRefresh stays as it is.
				return;
			}

			needsRefresh = false;
		}
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a full playlist and save it;
	 * the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio264608_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio264608/playlist_743888_688754_264608";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// An empty list with the storage key, kind, modes and id is put in the manager's static
		// slot before the service starts, so the expansion has them.
		Audio264608_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264608_track_files);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264608_track_titles);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264608_track_descriptions);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264608_track_types);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio264608_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// save.
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner shows until the expand result or an expand error stops it.
		startRefreshIcon();
	}

	/**
	 * Points the local list at the index, then asks the bound service to play it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so with no adapter or no item at that index nothing
		// plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		// The service gets this playlist and a cleared pending state before the play intent, so it
		// plays this list and not an older one.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingTrack = 0;
			audioService.setPendingPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", index);
			startService(intent);

			// The title view is dropped so it is looked up again on the next title update.
			titleView = null;

			// When not bound yet, the same play intent is used to bind, and onServiceConnected
			// then syncs the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding, so repeated starts do not stack bindings.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR");
			// Each receiver matches the DEFAULT category together with its actions.
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264608.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are synced on each start, before the service may even be bound.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio264608_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache task is cancelled, since it reads the service and the playlist.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or still binding, and clears both flags so onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references and the spinner are dropped so they are looked up again after the next
		// start.
		titleView = null;
		seekBar = null;
		stopRefreshIcon();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		// The service reference is dropped last, after the running fetch is cancelled.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, the saved manager status chooses what to do: EXPANDED expands again and SAVED
		// reloads a list up to a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio264608_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is running; onCreate treats its presence as
		// restoring the dialog.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only when the dialog is showing; otherwise the last stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh flags and the expandable flag go with the state, so onCreate can decide
		// again whether to load or only wait.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
