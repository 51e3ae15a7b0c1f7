/*
 * Shows one audio playlist in a list with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start intents. The list is either built
 * at once from resource arrays or loaded and expanded by Audio264607_PlaylistManager, which hands
 * the result back through a static slot and a local broadcast caught by PlaylistManagerReceiver.
 * Playback state comes back the same way through AudioServiceReceiver, which updates the seek bar,
 * times, title and buttons. onCreate starts the list, onStart binds the service and registers
 * receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the displayed list and the service's list.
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
import android.content.res.Resources;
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

public class Audio264607 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Preference file read by getPrefs, holding only the shuffle and repeat mode names; the scroll
	 * index, player state and current track are written with getPreferences instead, so they land
	 * in a different file.
	 */
	private static final String PREF_NAME = "com.pelnevik.syekh.habaib.bossarponapp.AudioActivity";
	/**
	 * Storage key given to every PlaylistExpander this activity builds, both the direct build in
	 * onCreate and the template passed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_STORAGE_KEY = "Audio264607/playlist_743888_688754_264607";
	/**
	 * File the playlist manager loads, saves and expands into; the same name goes into the reload
	 * intent attached to a download request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio264607_playlist.json";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Cache files handed to the cache service on connect: CACHE_FILENAME through switchFile first,
	 * then this one through ensureLoaded.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Audio264607_cache.dat";
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the scroll key is
	 * written only while the track info dialog is visible, so onCreate reads it with a default of
	 * 0.
	 */
	private static final String OUT_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String OUT_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String OUT_LAST_BAD7_HTML = "LastBad7Html";
	private static final String OUT_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String OUT_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String OUT_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String OUT_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String OUT_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String OUT_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String OUT_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String OUT_STATUS_TEXT = "StatusText";
	private static final String OUT_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String OUT_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String OUT_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Intent extra keys shared with AudioService, AudioCacheService and the playlist manager; a
	 * change here has to match the receiving side.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME";
	private static final String CACHE_DOWNLOAD_ACTION = "com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD";

	// Ringtone types passed to SetRingtoneService.
	private static final int RINGTONE = 1;
	/**
	 * Types sent to SetRingtoneService differ from the menu groups: menu group 3 (alarm) maps to
	 * type 4, so onRequestPermissionsResult and requestSetSound translate group to type rather
	 * than passing the group through.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 4;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from 1 to 3, which serve as runtime permission request codes.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	// Context menu groups; the first three double as permission request codes.
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * Handled ahead of the switch in onContextItemSelected, because it needs no permission and
	 * always consumes the selection.
	 */
	private static final int TRACK_INFO = 6;
	/**
	 * Download and playback group ids dispatched by onContextItemSelected's switch;
	 * onContextMenuCreated adds entries only for TRACK_INFO and groups 1 to 4.
	 */
	private static final int DOWNLOAD = 11;
	private static final int QUEUE_DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_PAUSE = 14;
	private static final int PLAY_STOP = 15;
	private static final int PAUSE_ITEM = 16;
	private static final int STOP_ITEM = 17;
	private static final int RESTART_ITEM = 18;
	private static final int DELETE_DOWNLOAD = 19;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numeric values
	 * with menu groups but live in a separate id space.
	 */
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int SHOW_GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean defaultEnabled = true;
	private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate resolves it from the activity style, and the share
	 * fallback turns it into a name through ActivityStyleResolver.resolveName.
	 */
	int accentColor = -1;
	/**
	 * needsRefresh decides whether the refresh menu item is kept, playlistExpandable whether the
	 * list comes from the manager, and progressRunning records a refresh spinner requested before
	 * the menu existed so onCreateOptionsMenu can start it late.
	 */
	private boolean needsRefresh;
	private boolean playlistExpandable;
	private boolean progressRunning;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Menu group and list position of a sound request waiting on a permission dialog or the
	 * settings screen; -1 in both means nothing is pending, and every exit path resets them to -1.
	 */
	private int pendingPermRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; whichever of refreshList or
	 * onServiceConnected first has both a list and a service plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Contents of the track info dialog, kept as fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Background cache reconciliation, cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set by playerConnection on connect and cleared in onDestroy; every control path checks it
	 * for null because it stays null until binding completes.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection; while it is null the download and delete actions fall back to start
	 * intents aimed at AudioCacheService.
	 */
	private AudioCacheService cacheService;

	private CacheServiceConnection loader;

	private boolean retainedInstance;

	/**
	 * serviceBinding marks a bind in flight and serviceBound a finished one; onStart binds only
	 * when both are false, and onStop unbinds when either is true, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
	 * onCreate restores it so onPrepareDialog can refill the view.
	 */
	boolean showingTrackInfo;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it posts to the activity's main thread; dialog work from
	 * fetch callbacks is routed through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * One reused toast, so quick repeated mode changes replace the visible text instead of
	 * queueing toasts.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints, replaced by applyTheme in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private View trackInfoView;
	private MenuItem refreshItem;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
	 * bundle and compared against the no_track string to decide whether a title should be
	 * refreshed or blanked.
	 */
	private String statusText;
	/**
	 * pendingItem is the item whose details are being fetched; it is parcelled into the bundle so
	 * a recreated activity restarts the fetch when the progress dialog is prepared again. infoTask
	 * is the running fetch, cancelled from onDestroy or from the progress dialog's cancel handler.
	 */
	AudioItem pendingItem;
	MetadataTask infoTask;
	/**
	 * Compared by hasNewHtml: a live item whose uri equals this value skips the network fetch and
	 * shows empty info; saved and restored with the instance state.
	 */
	volatile String lastHtml;

	/**
	 * Handles the music control buttons. Play, pause and stop go to the service only once it is
	 * bound; previous and next go to the service when it is playing this list, and otherwise just
	 * move the list's own selection.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this list before the play intent, so the index in the
					// intent refers to this list's order.
					audioService.setPlaylist(playlist);
					audioService.pendingTrack = 0;
					Intent i =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current selection, or index 0 when no list exists yet.
					i.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				// When the service is on another list or unbound, only the local selection moves,
				// and the adapter is redrawn so the highlighted row follows it.
				if (isPlayingPlaylist()) {
					Intent i =
							new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapt = recyclerView.getAdapter();
						if (adapt != null)
							adapt.notifyDataSetChanged();
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapt = recyclerView.getAdapter();
						if (adapt != null)
							adapt.notifyDataSetChanged();
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click from it turns shuffle
				// off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			else if (id == R.id.indicator_repeat) {
				// Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * ret records whether this method consumed the item; anything left false goes to super. The
	 * shuffle choices leave it false, and the repeat choices leave it false when there is no list,
	 * so those still reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();

		if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
		}

		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ret = true;
			}
		}

		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ret = true;
			}
		}

		else if (id == R.id.refresh) {
			// The scroll position is saved before the manager rebuilds the list, so refreshList
			// can scroll back to it when the expanded list arrives.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			ret = true;
		}

		else if (id == R.id.goto_current_track) {
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			ret = true;
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			ret = true;
		}

		else if (id == R.id.share) {
			// Message precedence: the service's now playing text plus a remote item's uri, then
			// the selected list item's description, then a generic line built from the accent
			// color's name. For example, now playing "Song A" on a remote item gives the
			// listening_to text for "Song A", a space, then the uri.
			String msg = "";
			// If we're playing a track, share the track name.
			if (audioService != null && audioService.isPrepared()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 &&
						!track.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, track);
				}
				// If the item's URI should be shown, share it too.
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += current.uri;
				}
			}

			// Otherwise share the current list item.
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();
				msg = describeTrack(current);
			}

			// Reached when the service has nothing prepared and the list has no selection, or the
			// now playing text was empty.
			if (msg.length() == 0) {
				String accent = ActivityStyleResolver.resolveName(this, accentColor);
				msg = getString(R.string.listening_to, accent);
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(i);
			ret = true;
		}

		if (!ret) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}

	/**
	 * Inflates the options menu, then keeps or removes share and refresh. refreshItem is
	 * remembered only while refresh stays in the menu, because showRefreshItem and hideRefreshItem
	 * expand and collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If sharing is enabled, make share a top-level menu item.
		// Otherwise, remove it from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Share is always shown in the toolbar rather than in the overflow menu.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// If the playlist can be refreshed, keep the refresh menu item.
		// Otherwise, remove it from the menu.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			// If the refresh action was started before the menu was ready,
			// start the progress indicator now.
			if (progressRunning)
				showRefreshItem();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any detail fetch with interruption and drops references to it, its item and the
	 * service before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Writes the scroll position, player state and current index on every pause, so a later
	 * refreshList can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Saves the track info dialog state, the pending fetch and the refresh flags. The scroll
	 * offset is read live from the dialog's scroll view, and only while the dialog is showing;
	 * otherwise the last stored value stays in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the item in flight lets onCreate flag a restore and onPrepareDialog start the
		// fetch again.
		if (pendingItem != null)
			outState.putParcelable(OUT_GETTING_TRACK_INFO, pendingItem);

		// Save the last link that had no metadata.
		outState.putString(OUT_LAST_BAD7_HTML, lastHtml);

		// Save info about the displayed Track Info dialog.
		outState.putBoolean(OUT_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {

			// Save track info dialog scroll position.
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(OUT_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(OUT_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(OUT_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(OUT_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(OUT_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(OUT_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(OUT_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(OUT_START_PROGRESS, progressRunning);
		outState.putBoolean(OUT_NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(OUT_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(OUT_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is recreated for a configuration change; onPause resets it to
		// false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the two dialogs once per id. The track info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder
						builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK and on cancel keeps a closed dialog from being
						// saved as showing and rebuilt after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}

			// Indeterminate progress shown while details are fetched; the fetch itself starts in
			// onPrepareDialog, not here.
			case SHOW_GETTING_TRACK_INFO_DIALOG:{
				// The user may cancel getting the track info.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel does anything only while a fetch is running; removeDialog
						// discards the cached dialog so the next showDialog builds and prepares a
						// fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a dialog is shown, including after recreation. For the info dialog it fills
	 * the view from the trackInfo fields; for the progress dialog it starts the detail fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView tv;
		View heading;
		View line;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// The title row is always visible and falls back to a placeholder string
						// when empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					// Artist, album, year, stream stats and description follow one rule: heading,
					// divider line and text are shown together for a non-empty value and all
					// hidden for null or empty.
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the scroll runs after layout; scrolling before the
								// text is measured would clamp the restored offset to zero.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Three paths: a live item with a link different from lastHtml fetches stream stats, a
			// live item whose link equals lastHtml shows empty info at once, and any other item
			// fetches track details from the asset or its uri.
			case SHOW_GETTING_TRACK_INFO_DIALOG: {
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.source.isLive()) {
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataTask.Listener() {
								public void onProgress(int progress) {
								}

								// Whatever the stream task returns, including null, goes to
								// showTrackInfo, which also dismisses the progress dialog.
								public void onMetadataTaskFinished(String status, boolean isNew, TrackInfo result) {
									showTrackInfo(item, result);
								}
							});
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else {
						pendingItem = item;
						TrackDetailsListener response = new TrackDetailsListener() {
							public void onProgress(int progress) {
							}

							// A null result falls back to the item's own artist, album and year;
							// the title and description always come from the item, and the stream
							// stats field is blanked.
							public void onTrackDetails(TrackDetails result) {
								AudioItem info = item;
								infoTask = null;
								pendingItem = null;
								removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
								trackInfoTitle = info.title;
								trackInfoArtist = result != null ? result.artist : info.artist;
								trackInfoAlbum = result != null ? result.album : info.album;
								trackInfoYear = result != null ? result.year : info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = info.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(SHOW_TRACK_INFO_DIALOG);
							}
						};

						// If it's an asset, get the track info from the asset file descriptor.
						// Otherwise, use the URI.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(response);
							infoTask = task;

							// An asset path is the list's folder plus the uri. For example, folder
							// "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder,
							// or no list yet while it still loads, leaves the uri unchanged.
							try {
								String uri = item.uri;
								String path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path))
									path += "/" + uri;
								else
									path = uri;

								// openFd throws IOException when the asset cannot be opened as a
								// descriptor; the catch clears the fetch state and shows the
								// dialog with the item's own title and description.
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
							}
						}
						else {
							ItemInfoTask task = new ItemInfoTask(response);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// A progress dialog with nothing pending, for example one brought back after
					// the fetch was dropped, is removed on the next message-loop turn, saying so.
					if (handler != null) {
						handler.post(new Audio264607TrackInfoErrorHandler(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;

				MenuItem subitem = sub.findItem(id);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem subitem = sub.findItem(id);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item ids carry the list position set in onContextMenuCreated, and group ids carry the
		// action. An id of -1 did not come from that menu.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == TRACK_INFO) {
			// Opening the progress dialog is what starts the fetch, through onPrepareDialog; the
			// selection is consumed even when no list or item is found.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingItem = audioItem;
					showDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		boolean trackEvent = false;
		switch (groupId) {
			// Setting a sound takes up to two grants: write-settings on API 23 and up, then
			// storage permission. Without the first, requestWriteSettings sends the user to system
			// settings and onActivityResult resumes the request.
			case MENU_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestSetSound(MENU_RINGTONE, position);
					else
						requestWriteSettings(MENU_RINGTONE, position);
				}
				break;
			}

			case MENU_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings())
						requestSetSound(MENU_NOTIFICATION_SOUND, position);
					else
						requestWriteSettings(MENU_NOTIFICATION_SOUND, position);
				}
				break;
			}

			case MENU_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings())
						requestSetSound(MENU_ALARM_SOUND, position);
					else
						requestWriteSettings(MENU_ALARM_SOUND, position);
				}
				break;
			}

			case MENU_SHARE: {
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = describeTrack(audioItem);
							if (msg.length() == 0) {
								String accent = ActivityStyleResolver.resolveName(this, accentColor);
								msg = getString(R.string.listening_to, accent);
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (i != null)
						startActivity(i);
				}
				break;
			}

			// Downloads the track and plays it afterwards. A PendingIntent aimed at AudioService
			// carries the track index, playlist id, manager prefix, title, and a nested
			// PendingIntent that reloads the playlist file; it goes to the cache service directly
			// or inside a start intent. Live and non-downloadable items are ignored.
			case DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents with the same code and equal intents would otherwise be
						// reused and carry stale extras.
						int requestCode = IdGenerator.next();
						final Playlist p = playlist;
						final String title = audioItem.title;
						final Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra(EXTRA_TRACK_INDEX, position);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (p != null)
							intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_ID", p.id);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_MANAGER_PREFIX", Audio264607_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TITLE", title);

						final Intent loadIntent = Audio264607_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
						if (pending != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pending);
							}
							else {
								Intent i = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
								i.putExtra(EXTRA_FROM_URI, audioItem.uri);
								i.putExtra(EXTRA_AUTOPLAY, true);
								i.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY_INTENT", pending);
								startService(i);
							}
							trackEvent = true;
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			}

			// Same route as DOWNLOAD but without autoplay, so no PendingIntent is built.
			case QUEUE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri);
						}
						else {
							Intent i = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
							i.putExtra(EXTRA_FROM_URI, audioItem.uri);
							i.putExtra(EXTRA_AUTOPLAY, false);
							startService(i);
						}
					}
				}
				break;
			}

			case CANCEL_DOWNLOAD: {
				// Needs a bound cache service; unlike download and delete there is no start intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case PLAY_PAUSE:
			case PLAY_STOP: {
				playTrack(position);
				trackEvent = true;
				break;
			}

			// Acts only when the service is on this list; the pause intent carries no index, so it
			// pauses whatever the service is playing.
			case PAUSE_ITEM: {
				boolean isPlaying =
						(audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(position));
				if (isPlaying) {
					audioService.pendingTrack = 0;
					audioService.setPendingPlay(false);
					Intent i =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}

			case STOP_ITEM: {
				boolean isPlaying =
						(audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(position));
				if (isPlaying) {
					audioService.pendingTrack = 0;
					audioService.setPendingPlay(false);
					Intent i =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}

			// When the service is on this list the track seeks to 0 and its cached progress is
			// reset; otherwise only the cached progress is reset, which needs the cache service.
			// The list is redrawn only if one of them ran.
			case RESTART_ITEM: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					boolean isPlaying =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(position));
					if (isPlaying) {
						audioService.pendingTrack = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						handled = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapt = recyclerView.getAdapter();
						if (adapt != null)
							adapt.notifyDataSetChanged();
					}
				}
				break;
			}

			case DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent i = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(i);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Only play and download actions reach the analytics getters.
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Request codes are the menu groups 1 to 3, mapped to sound types 1, 2 and 4. An empty
	 * grantResults, as from an interrupted request, sets nothing. The pending request is cleared
	 * after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RINGTONE);
				}
				break;
			}

			case MENU_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, NOTIFICATION_SOUND);
				}
				break;
			}

			case MENU_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, ALARM_SOUND);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up controls, list and colors, restores dialog and refresh state from the bundle, then
	 * either builds the playlist at once or asks the manager for it. Service binding and receivers
	 * wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio264607_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout, so later
			// findViewById lookups by that id still work.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// Set up the button handlers.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ActivityStyleResolver.resolve(this);

		// True if track info was showing or being fetched before the restart.
		boolean restoring;

		// restoring becomes true when the info dialog was showing or a fetch was in flight, which
		// changes the load age passed below.
		if (savedInstanceState != null) {
			restoring = savedInstanceState.getBoolean(OUT_SHOWING_TRACK_INFO);
			showingTrackInfo = restoring;
			lastHtml = savedInstanceState.getString(OUT_LAST_BAD7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(OUT_GETTING_TRACK_INFO);
			if (pendingItem != null)
				restoring = true;

			trackInfoTitle = savedInstanceState.getString(OUT_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(OUT_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(OUT_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(OUT_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(OUT_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(OUT_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(OUT_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(OUT_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean(OUT_START_PROGRESS);
			needsRefresh = savedInstanceState.getBoolean(OUT_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(OUT_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoring = false;
		}

		// AutoPlayTrack defaults to -1, meaning nothing to autoplay.
		Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the list. Otherwise an expandable list is loaded from file with a
		// maximum age of 86,400,000 ms (24 hours), or 0 when restoring.
		boolean loading = Audio264607_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio264607_track_types, R.array.Audio264607_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long millisecs;
				if (!showingTrackInfo && !restoring)
					millisecs = 86400000L;
				else
					millisecs = 0L;
				loadPlaylist(millisecs);
			} else {
				// A non-expandable list is built synchronously from the resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = PLAYLIST_STORAGE_KEY;
				builder = builder.withResources(this, R.array.Audio264607_track_files, R.array.Audio264607_track_titles, R.array.Audio264607_track_descriptions, R.array.Audio264607_track_types);
				builder.kind = Playlist.PlaylistKind.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation the bundle values
			// from above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio264607_track_types, R.array.Audio264607_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio264607_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set the hardware volume controls to control the music stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);

		// Remember the current rotation of the device.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyTheme take the active color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Binds the audio service once and registers each receiver once; onStop undoes both.
	 * refreshControls first draws the unbound state, and onServiceConnected refreshes again once
	 * the service arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
					new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshControls();
	}

	/**
	 * An expandable list is brought up to date on return: status EXPANDED starts another
	 * expansion, and SAVED reloads the saved file with the 24 hour age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus result = Audio264607_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (result == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable list unless the manager is saving or expanding, stops the cache task,
	 * unbinds, unregisters receivers and stops the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio264607_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views forces fresh lookups; a null titleView also makes
		// refreshControls rewrite the title from the service.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	/**
	 * -1 for primary means no toolbar color; the accent goes to applyTheme, where -1 again falls
	 * back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(accent);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264607_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returning from the write-settings screen: the choice uses canWriteSettings, not resultCode.
	 * If granted, the stored request moves on to the storage permission step; otherwise it is
	 * forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingTrackIndex != -1)
					requestSetSound(pendingPermRequest, pendingTrackIndex);
			}
			else {
				pendingPermRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not live, and, for a ringtone, the device has a phone. Any failure shows a toast and
	 * stops; otherwise SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void setAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.source.isLive()) {
						// getRingtoneLabel accepts only types 1, 2 and 4 and throws for any other.
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// Devices reporting PHONE_TYPE_NONE cannot take a ringtone. onContextMenuCreated
					// also hides that entry on them.
					if (!hasPhoneService() && type == RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					Intent intent =
							new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast =
					Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
							Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Stores the request first, because the permission callback and the rationale dialog read it
	 * from the fields. Granted storage permission sets the sound at once; otherwise a rationale
	 * dialog or a direct request follows, using the menu group as request code.
	 */
	private void requestSetSound(int id, int trackIndex) {
		pendingPermRequest = id;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation; request the permission if the user agrees.
				DialogInterface.OnClickListener okListener =  new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio264607.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								break;
							default:
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						id);
			}
		}
		else {
			// Permission has already been granted.
			switch (id) {
				case MENU_RINGTONE:
					setAsSound(trackIndex, RINGTONE);
					break;
				case MENU_NOTIFICATION_SOUND:
					setAsSound(trackIndex, NOTIFICATION_SOUND);
					break;
				case MENU_ALARM_SOUND:
					setAsSound(trackIndex, ALARM_SOUND);
					break;
				default:
					break;
			}

			pendingPermRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// position is the zero-based position of the tapped list item.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds one entry per enabled action, each with the row's position as item id and the action as
	 * group id. An invalid position, or no list, adds nothing.
	 */
	@Override
	public final void onContextMenuCreated(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with a phone, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(MENU_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(MENU_ALARM_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(MENU_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// True if the link differs from the last one that had no metadata.
	private boolean hasNewHtml(String uri) {
		// A null uri returns false, so a live item without a link shows empty info instead of
		// fetching.
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the main thread handler.
	 * Stream stats are shown only when info is neither null nor the object returned by
	 * TrackInfo.empty().
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);

					String br = System.getProperty("line.separator");
					String shoutcastStats = "";
					if (info != null && info != TrackInfo.empty()) {
						trackInfoTitle = item.title;
						String desc = info.getDescription();
						// A description is appended after a blank line: title "Radio X" with
						// description "Jazz" becomes "Radio X", two line separators, then "Jazz".
						if (desc.length() > 0)
							trackInfoTitle += br + br + desc;
						shoutcastStats = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastStats += br;
						shoutcastStats += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastStats += br;
						shoutcastStats += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastStats += br;
						shoutcastStats += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastStats += br;
						shoutcastStats += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcastStats;

					// Artist, album and year are blanked so values left from an earlier non-live
					// item do not appear in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(SHOW_TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Selects the row, reads the item through the adapter, and sends it to the service only when
	 * both the item and the service exist. The play intent carries the position; if the service is
	 * not yet bound the same intent is used to bind it, otherwise the controls are refreshed at
	 * once.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapt != null ? (AudioItem) adapt.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingTrack = 0;
			audioService.setPendingPlay(false);
			Intent i =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra(EXTRA_TRACK_INDEX, position);
			startService(i);

			// Clearing the cached title view makes refreshControls fetch the new track's title.
			titleView = null;
			if (!serviceBound) {
				// Bind to the audio service.
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Stores an empty template playlist, carrying the storage key, modes and id, in the manager's
	 * static slot, then asks the manager to expand the resource arrays into it and save the
	 * result. The list comes back through PLAYLIST_EXPANDED, which also stops the spinner started
	 * here.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264607_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = PLAYLIST_STORAGE_KEY;
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio264607_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264607_track_files);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264607_track_titles);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264607_track_descriptions);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264607_track_types);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is absent, so the text survives in the bundle.
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	private String getRingtoneLabel(int type) {
		int id;
		switch (type) {
			case RINGTONE:
				id = R.string.ringtone;
				break;

			case NOTIFICATION_SOUND:
				id = R.string.notification_sound;
				break;

			case ALARM_SOUND:
				id = R.string.alarm_sound;
				break;

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * playEnabled really means show pause: pause is visible only while playing this list, play
	 * otherwise, so exactly one of the two found buttons is shown.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean playEnabled;
		if (playing && isPlayingPlaylist())
			playEnabled = true;
		else
			playEnabled = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playEnabled) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The stored name wins, defaulting to SEQUENTIAL; valueOf throws for a stored name that is not
	 * a constant. The list and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREF_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Applies the mode to the displayed list, reshuffling it on SHUFFLE, then to the service's
	 * list, which is reshuffled only when there is no displayed list or matches() reports the two
	 * differ. Then the icon is updated, the mode name stored and the toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (recyclerView != null && recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean diff;
				if (playlist != null)
					diff = !p.matches(playlist);
				else
					diff = true;
				if (diff)
					p.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after.
				e.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		Resources res = getResources();
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				// SHUFFLE keeps the button's current drawable and only changes its tint.
				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getShuffleMode, defaulting to OFF, and valueOf throws for an unknown stored
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * The service gets the mode through its setter, the displayed list through its field; the mode
	 * is then stored with commit and announced with the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_REPEAT_MODE, repeatMode.name());
				e.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		Resources res = getResources();
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain
					// repeat drawable and differ only in tint.
					view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					int tint = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
					view.setColorFilter(tint);
					color = activeColor;
					break;
				default:
					view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			// This filter replaces any set earlier in the switch, so each mode ends up tinted with
			// active or inactive color.
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * -1 derives the active color from the toolbar theme and leaves it unchanged when that
	 * attribute does not resolve. The inactive color is the toolbar theme's accent, with the
	 * active color as fallback. Playback buttons and times get the active tint, mode indicators
	 * the inactive one.
	 */
	void applyTheme(int newActive) {
		if (newActive == -1) {
			int toolbarTheme = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeAttrs.getDefaultColor(ThemeAttrs.getThemeById(this, toolbarTheme));
		}
		else
			activeColor = newActive;

		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeById(this, toolbarTheme), activeColor);

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String s,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder
				builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(s);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private boolean canWriteSettings() {
		boolean has = true;
		// Below API 23 writing system settings needs no user grant, so this returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			has = Settings.System.canWrite(this);

		return has;
	}

	/**
	 * Stores the request, then asks the user; OK opens the system write-settings screen for this
	 * package with request code 50, and any other answer or a cancel clears the request.
	 */
	private void requestWriteSettings(int id, int trackIndex) {
		pendingPermRequest = id;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener okListener =  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelnevik.syekh.habaib.bossarponapp"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingPermRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				okListener, cancelListener);
	}

	/**
	 * True only when the service is bound and its list is the same playlist as the displayed one;
	 * play, seek and broadcast handling all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean hasPhoneService() {
		boolean has = true;
		// With no TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
		// gives false.
		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr != null)
		{
			int type = teleMgr.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
				has = false;      // it is an Android tablet
		}
		return has;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Before the menu exists, progressRunning remembers the request so onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	void hideRefreshItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressRunning = false;
	}

	/**
	 * Asks the manager to load the saved list if it is no older than millisecs; the reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long millisecs) {
		Intent intent =
				new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.LOAD", null, this, Audio264607_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(intent);
	}

	/**
	 * Shows the current list, restores the saved scroll position and then runs any autoplay that
	 * waited for the list. Autoplay needs a bound service and plays only when the service is
	 * stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		// The adapter is created once. Later lists are swapped in with setPlaylist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio264607));
		else {
			PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapt != null)
				adapt.setPlaylist(playlist);
		}

		// Scroll index written by savePlaylistState, defaulting to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// If playing was delayed until the list was ready, play now.
		if (playlist != null && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on a different
			// list. The request is cleared either way, so it runs at most once.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.action.SAVE", null, this, Audio264607_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio264607_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the list's player
	 * state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save the first visible track index so the list can be restored later.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
				first = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, first);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track if it is in the list.
	private void syncServicePlaylist(Playlist newList) {
		// If the service is on a different playlist and its content differs from the displayed
		// list, it is left alone. Otherwise the new list takes the service's current track and
		// player state and is handed to the service. A service with no list receives the new list
		// directly.
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.syncState();
				// The comparison uses the playlist field, which every caller has just set to
				// newList.
				if (!current.isSameContent(playlist)) {
					if (!current.isSamePlaylist(newList))
						return;
					int currentTrack = current.getCurrentIndex();
					// The old index is trusted only when the new list's item at that index is the
					// track the service reports as current. Otherwise the list was reordered and the
					// track must be found by value.
					if (currentTrack == -1 ||
							!AudioItem.areSameTrack(newList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem last = audioService.getCurrentItem();
						if (last != null) {
							currentTrack = newList.indexOf(last);
							if (currentTrack == -1)
								currentTrack = newList.indexOfUri(last.uri);
						}
						else
							currentTrack = -1;
					}

					// An index not found stays -1 and fails this check, so the new list keeps its
					// own selection.
					if (newList.isValidIndex(currentTrack))
						newList.setCurrentIndex(currentTrack);
				}
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.pendingTrack = 0;
		}
	}

	/**
	 * A missing service, a null or empty path, or a missing file all count as not cached.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Reconciles cache entries for each list item with the connection and player state off the
	 * main thread, reading everything through host. It reports whether any entry changed so
	 * onPostExecute can redraw the list. The loops check isCancelled each pass and stop early when
	 * onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio264607 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			Playlist list = host.playlist;

			if (list != null && host.cacheService != null) {
				boolean wifi = ConnectivityUtil.isWifiConnected();
				boolean connected = ConnectivityUtil.isConnected();

				// With the service bound, besides pin checks it starts queued downloads and sets
				// the playing state of each item; without it only the pin checks run.
				if (host.audioService != null) {
					boolean isCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem current;
					if (isCurrent)
						current = host.audioService.getCurrentItem();
					else
						current = AudioItem.empty();

					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean match = item.isSameTrack(current);

						// A pinned entry stays pinned only on Wi-Fi with its file present; a
						// downloaded unpinned entry becomes pinned under the same condition and
						// otherwise drops back to NONE.
						if (host.cacheService.isLoaded(uri)) {
							CacheItem cacheItem = host.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (!(wifi && host.cacheFileExists(cacheItem.path))) {
									host.cacheService.setItemFlag(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && host.cacheFileExists(cacheItem.path))
									host.cacheService.setItemFlag(uri, true);
								else
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								refresh = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (connected &&
									state == CacheItem.CacheState.QUEUED) {
								// Start downloading tracks that are queued.
								if (item.isDownloadable() && !item.source.isLive()) {
									host.cacheService.downloadItem(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!isCurrent || !match)) {
								host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The current item gets STREAMING, PLAYING or PAUSED from the service;
						// when it is neither playing nor paused its entry is left unchanged.
						if (isCurrent && match) {
							CacheItem.CacheState newState;
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							} else {
								if (!host.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}

							host.cacheService.setItemStatus(uri, newState);
							refresh = true;
						}
					}
				} else {
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						if (host.cacheService.isLoaded(uri)) {
							CacheItem cacheItem = host.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (wifi && host.cacheFileExists(cacheItem.path))
									continue;
								host.cacheService.setItemFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (wifi && host.cacheFileExists(cacheItem.path))
									host.cacheService.setItemFlag(uri, true);
								else
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							refresh = true;
						}
					}
				}
			}

			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean refresh = (Boolean) obj;

			if (!isCancelled() && refresh.booleanValue() && host.recyclerView != null) {
				// Update list items that have been affected.
				RecyclerView.Adapter adapt = host.recyclerView.getAdapter();
				if (adapt != null)
					adapt.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks up the seek bar afresh and enables it only when the service is playing this list. A
	 * prepared track sets the bar's range to the duration, shows position and total, with -1 shown
	 * as 0:00, and starts the one second updater while playing. Otherwise everything is zeroed,
	 * the title set to no_track, blinking stopped and the list redrawn.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when there is no cached view, no status text or
					// just the placeholder, so a newer broadcast title is not replaced.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						String track = audioService.getNowPlayingText();
						setTrackTitle(track);
					}

					String ts;
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						ts = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
						ts = "0:00";
					}
					setCurrentTime(ts);

					pos = audioService.getDuration();
					if (pos != -1)
						ts = TimeFormat.format(pos);
					else
						ts = "0:00";
					setTotalTime(ts);

					if (audioService.isPlaying())
						// Periodically update the current time.
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// No track loaded.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the service only while it is still on this list; the
						// time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				// No audio service or not playing this playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if (adapt != null)
					adapt.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Blinking marks paused playback by toggling the time's visibility on each BlinkHelper run.
	 */
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stopping and restoring visibility happen only once the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adding the uri for
	 * remote items; with no title the uri stands alone. Example: title "Song", artist "Ann", year
	 * "1999" gives "Song (Ann, 1999)", then the listening_to wrapper.
	 */
	private String describeTrack(AudioItem item) {
		final String comma = ", ";

		String msg = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					msg = title + " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += comma + album;
						}
						if (hasYear)
							msg += comma + year;
					}
					else if (hasAlbum) {
						msg += album;
						if (hasYear)
							msg += comma + year;
					}
					else if (hasYear)
						msg += year;
					msg += ")";
				}
				else
					msg = title;

				if (item.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					msg = item.uri;
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * On connect the service reference is taken from the binder, the controls refreshed and
	 * blinking resumed if paused on this list. A non-empty service list that is the same playlist
	 * replaces the displayed one, so both share one object; a null or empty service list receives
	 * ours. Pending autoplay then runs.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
					serviceBound = true;

					refreshControls();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					if (playlist != null && audioService != null) {
						Playlist newList = audioService.getPlaylist();
						if (newList != null && newList.size() != 0) {
							// Use the service's list if it is the same one.
							if (playlist.isSamePlaylist(newList)) {
								playlist = newList;
								audioService.pendingTrack = 0;
								audioService.setPendingPlay(false);
								PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (plAdapter != null)
									plAdapter.setPlaylist(newList);
							}
						}
						else {
							// Give the service the displayed playlist.
							audioService.setPlaylist(playlist);
							audioService.pendingTrack = 0;
							audioService.setPendingPlay(false);
						}

						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						}
						else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}

					updateModeIcons();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
					cacheBound = true;

					// The cache file is switched before the playlist cache is loaded.
					cacheService.switchFile(CACHE_FILENAME);
					cacheService.ensureLoaded(PLAYLIST_CACHE_FILENAME);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					loader = null;
				}
			};

	// Toggles the current time view while playback is paused.
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Ignores every broadcast unless the service is on this list. State changes set buttons,
	 * blinking, times and title, then redraw the list; other actions update the position, title or
	 * error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;

			if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED".equals(action)) {
				String st = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws when the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(st);
				switch (state) {
					case Preparing:
						// Show the track title and reset the track time.
						if (audioService != null) {
							String track = audioService.getNowPlayingText();
							setTrackTitle(track);
						}

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;

					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayButtons(false);
						stopBlinking();

						// A stopped player blanks a real title but leaves the no_track placeholder
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}

					case Playing: {
						// refreshControls also restarts the one second position updater for the
						// new playback.
						refreshControls();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if (adapt != null)
					adapt.notifyDataSetChanged();
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.NOW_PLAYING_TEXT");

				// If we didn't get a message or it's empty, set the track title to No Track.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);

				// If playback is stopped, blank the track title.
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}

				setTrackTitle(title);
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.ERROR_MESSAGE");
				if (err != null)
					setTrackTitle(err);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Adopts lists produced by the manager. LOADED and EXPANDED both take the list from the
	 * manager's static slot, apply the stored modes, sync it with the service, show it and update
	 * the icons; LOADED also saves it back. NOT_LOADED starts an expansion, and the expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the list to the player if it isn't playing another playlist.
				boolean matches = false;
				if (audioService != null) {
					matches = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList = Audio264607_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();
					savePlaylist();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
					}

					refreshControls();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There was no file to load.  Expand the playlist.
				expandPlaylist();
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the list to the player if it isn't playing another playlist.
				boolean matches = false;
				if (audioService != null) {
					matches = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList = Audio264607_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.pendingTrack = 0;
					}
				}

				// The spinner stops even when no list came back.
				hideRefreshItem();
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio264607.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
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
	 * Updates the seek bar and current time once a second while the service plays. The chain stops
	 * when the service is gone, onStop has cleared seekBar, or playback has stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					String ts;
					if (pos != -1) {
						seekBar.setProgress(pos);
						ts = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(pos);
						ts = "0:00";
					}
					setCurrentTime(ts);
					// If we are still playing, post another update.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
