/*
 * An Android activity that shows one audio playlist in a list and controls playback through
 * AudioService, both by calling the bound service instance and by sending it start intents with
 * action strings and extras. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves the playlist when allowed, cancels background work, unbinds and
 * unregisters them, so service and manager callbacks only arrive between those two calls. The
 * playlist field is the shared state. It is built from resource arrays or handed over by
 * Audio269095_PlaylistManager broadcasts. On connect it is reconciled with the service's own
 * playlist, and isPlayingPlaylist compares the two to decide whether a service event may touch
 * these controls. Track-information dialogs, context-menu actions and ringtone requests keep their
 * progress in pending fields that outlast permission prompts, dialogs and configuration changes.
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

@SuppressWarnings("deprecation")
public class Audio269095 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled=true;
   /**
    * Shared by every instance of the activity; isParentReachable asks it whether the "material"
    * parent can be reached from here.
    */
   private static AndromoActivity.MaterialChecker helper=new AndromoActivity.MaterialChecker();

   /**
    * Starts at -1 so onCreate resolves it once through ActivityStyleResolver; both share paths
    * pass it to resolveName when there is no track text to share.
    */
   int appNameRes=-1; // app name resource, used for share texts
   /**
    * This field and pendingTrackIndex are always set and cleared as a pair: they hold the action
    * group (1 ringtone, 2 notification, 3 alarm) and the track index across the write-settings
    * screen and the storage permission prompt, and go back to -1 after every outcome.
    * onActivityResult resumes only when both differ from -1.
    */
   private int pendingRequestCode=-1; // saves the request code being used to request permissions when the UI shows the request permission rationale
   private int pendingTrackIndex=-1; // saves the track index the pending permission request applies to
   private int swatchColor; // background color of the music controls
   private String statusText; // keeps track of the current track title text
   private PlayerType playerType=PlayerType.STREAM; // player type read from the podcast preferences

   private AudioService audioService; // holds a reference to the audio service once it's bound
   private AudioServiceReceiver audioServiceReceiver; // receives events from the audio service
   private boolean cacheBound; // true while the AudioCache service is bound
   private AudioCacheService cacheService; // holds a reference to the audio cache service once it's bound
   private SetRingtoneReceiver setRingtoneReceiver; // receives "ringtone set" events from the SetRingtoneService
   private PlaylistManagerReceiver playlistManagerReceiver; // receives events from the playlist manager
   private LocalBroadcastManager localBroadcastManager; // for sending and receiving application broadcasts
   /**
    * onStop cancels it with interruption and drops the reference; the task checks isCancelled
    * inside its loops and again in onPostExecute before touching the list.
    */
   private CacheSyncTask cacheTask; // reconciles the playlist and audio streaming cache
   private View trackInfoView; // holds the view contents for track information
   int trackInfoScrollY; // used to init and save the scrolling position of track information
   String trackInfoTitle; // TrackInfo title information (may include description below that)
   String trackInfoAlbum; // track album if it can be determined
   String trackInfoArtist; // track artist if it can be determined
   String trackInfoYear; // track year if it can be determined
   String trackInfoShoutcast; // information for Shoutcast streams
   String trackInfoDescription; // track description as specified in the playlist
   /**
    * Set just before showDialog(3); onPrepareDialog reads it to choose which metadata task to run.
    * onSaveInstanceState stores it under GettingTrackInfo, and every completion, cancel and error
    * path sets it back to null.
    */
   AudioItem pendingItem; // the item being used to query track information
   MetadataTask infoTask; // background task used to download metadata
   /**
    * Read through hasNewHtml: a live item whose url equals this value skips the metadata request
    * and shows empty information at once. It is saved and restored under the key LastBad7Html.
    */
   volatile String lastBadHtml; // compared with the url of a live stream before requesting its metadata
   private boolean playlistIsExpandable; // true if the current playlist is set to be expandable
   /**
    * Cleared in onCreate and consumed by onServiceConnected or refreshPlaylistView, whichever
    * first finds both a playlist and a service; when set, track 0 is played.
    */
   private boolean autoPlayPending; // true if the first track should be played once the playlist and service are ready
   private boolean retainingInstance; // true if the activity is retaining an instance of itself
   protected RecyclerView recyclerView; // the recycler view that shows the list of audio files
   protected LinearLayoutManager layoutManager; // the recycler view layout manager
   private MenuItem refreshItem; //menu refresh item
   /**
    * True means the refresh indicator should be shown as soon as refreshItem exists;
    * onCreateOptionsMenu checks it and calls showRefreshProgress, which clears it once the item
    * has been expanded.
    */
   private boolean refreshInProgress; //should the activity display the progress indicator?
   private boolean needRefreshAction; //should the activity display the refresh action?
   /**
    * Set when the info dialog opens and cleared by its OK and cancel listeners; it is saved so
    * that onCreate can choose a zero load delay after a restart.
    */
   boolean showingTrackInfo; //should the activity display track information?
   private Playlist playlist; // is the playlist (if any) associated with the activity
   private CacheServiceConnection cacheConnectionHolder; // holds the audio cache service connection
   private SeekBar seekBar; // seekbar used for seeking within a track
   private TextView currentTimeView; // the view where the current track time is displayed as a string
   private TextView totalTimeView; // the view where the total track time is displayed as a string
   private TextView trackTitleView; // the view where the current track's title is displayed
   private ImageButton playButton; // the play button, shown while not playing
   private ImageButton pauseButton; // the pause button, shown while playing
   private Toast toast = null; // shows various messages to the user via in a timed "toast"
   /**
    * Default control tint until applyThemeColors replaces it with the toolbar theme color or the
    * themed color passed in from onToolbarSwatchReady.
    */
   private int primaryColor = 0xDFFFFFFF; // color for the icons, buttons and texts of the controls
   private int indicatorColor = 0xDFFFFFFF; // color used for the inactive indicator buttons
   /**
    * onStart binds only while this flag and bindRequested are both false. onStop unbinds if either
    * one is set and then clears both. playTrack also sets bindRequested when it binds.
    */
   private boolean serviceBound=false; // true if the activity is bound to the service
   private boolean bindRequested=false; // true if we've requested service binding, but haven't confirmed that binding is complete yet
   private boolean ringtoneEnabled = true; // allow / disallow use of ringtone feature
   private boolean notificationEnabled = true; // allow / disallow use of notification feature
   private boolean alarmEnabled = true; // allow / disallow use of alarm feature
   private boolean shareEnabled = true; // allow / disallow use of share feature
   private boolean shareMenuEnabled = true; // show or hide share menu
   private boolean blinkVisible=false; // tracks whether the position indicator is visible while blinking
   /**
    * Created by the no-argument constructor while the activity is being built on the main thread,
    * so every runnable posted to it runs on the main looper.
    */
   private final Handler handler = new Handler(); // Handler used to execute code on the UI thread
   private int displayRotation=-1; // display rotation at creation time
   /**
    * Read from the launch intent's AutoPlayTrack extra, where -1 means no request.
    * onServiceConnected or refreshPlaylistView resets it to -1 once it has been acted on or
    * declined.
    */
   private int autoPlayTrack=-1; // index of the track to play, passed in the starting intent

   /** callback for service binding, passed to bindService() */
   private ServiceConnection serviceConnection = new ServiceConnection(){
      // Runs on the main thread once binding succeeds. It stores the service instance, refreshes
      // the controls and restarts the pause blink, then reconciles playlists. A missing or empty
      // service playlist receives ours. A service playlist for which isSamePlaylist(ours) is true
      // replaces our object, so the activity, adapter and service share one instance. Any other
      // playlist is left playing untouched. Pending auto-play is handled only when this activity
      // has a playlist.
      @Override public final void onServiceConnected(final ComponentName className,final IBinder service) {
         // cast the IBinder and get the service instance
         LocalBinder binder = (LocalBinder)service;
         // The service instance is taken from the binder's serviceRef; the cast requires the
         // service to return a LocalBinder from onBind.
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true; // set our flag to indicate that the service is bound
         updateMediaControls();
         // check to see if the track is paused
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
               blinkHelper.start();
            }
         }
         // make sure the service is using the same playlist we're using
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if ((servicePlaylist==null) || (servicePlaylist.size()==0)) { // is the playlist empty?
               audioService.setPlaylist(playlist); // if so, set the playlist to ours
               audioService.pendingTrack=0; // always reset starting position
               audioService.setPendingPlay(false); // always reset auto-play
            } else {
               if (playlist.isSamePlaylist(servicePlaylist)) { // is the service playlist the same playlist we have?
                  // Adopting the service's instance means the current index, shuffle order and
                  // player state shown by the list are the service's own, not those of a second
                  // copy.
                  playlist=servicePlaylist; // if so, use the service playlist
                  audioService.pendingTrack=0; // always reset starting position
                  audioService.setPendingPlay(false); // always reset auto-play
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter!=null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // An explicit track from the launch intent takes priority over the generic
            // autoPlayPending flag, and both are cleared so refreshPlaylistView does not start
            // playback a second time.
            if (autoPlayTrack>=0) {
               playTrack(autoPlayTrack); // start playing the selected track
               autoPlayTrack=-1; // reset the track to auto-play...
               autoPlayPending=false;
            } else if (autoPlayPending) {
               playTrack(0); // start playing the first track
               autoPlayPending=false; // reset the auto-play flag
            }
         }
         // The icons are redrawn from the stored REPEAT_MODE and PLAYLIST_MODE preferences once
         // the service reference is available.
         updateShuffleIcon(getShuffleMode()); // update shuffle icon appearance
         updateRepeatIcon(getRepeatMode()); // update repeat icon appearance
      }
      // The platform calls this when the service's process goes away, not on unbindService;
      // audioService keeps its last reference, which is why the code elsewhere tests audioService
      // for null rather than serviceBound.
      @Override public final void onServiceDisconnected(ComponentName arg0) { serviceBound = false; }
   };

   /** callback for cache service binding, passed to bindService() */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Stores the cache service, switches it to audio_cache.dat, and then makes sure
      // Audio269095_cache.dat is loaded.
      @Override public final void onServiceConnected(ComponentName className, IBinder service) {
         // cast the IBinder and get the service instance
         LocalBinder binder = (LocalBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true; // set our flag to indicate that the service is bound
         cacheService.switchFile("audio_cache.dat");
         cacheService.ensureLoaded("Audio269095_cache.dat");
      }
      @Override public final void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         cacheConnectionHolder=null;
      }
   };

   /** receives broadcasts from the AudioService */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Handles the five actions registered in onStart. Every event is dropped unless
       * isPlayingPlaylist is true, so playback of another playlist never changes these controls or
       * the rows.
       */
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingPlaylist()) { return; } // ignore if we're not the one playing the stream
         if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED".equals(action)) {
            String playbackState = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.STATE");
            intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // constant and NullPointerException when the STATE extra is missing, so STATE_CHANGED
            // broadcasts must carry a valid state name.
            AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(playbackState);
            switch (state) {
               // A track is loading: its title is shown, the pause button replaces play, the blink
               // stops and progress is reset to 0:00 before any duration is known.
               case Preparing: {
                  if (audioService!=null) {
                     setTrackTitle(audioService.getNowPlayingText()); // set the current track title
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }
               case Stopped: {
                  // reset track time indicators
                  if (seekBar==null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // clear the previous track title
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
                  break;
               }
               case Playing: {
                  // updateMediaControls reads duration and position from the service and posts
                  // progressUpdater, which keeps rescheduling itself only while the service
                  // reports it is playing.
                  updateMediaControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               case Paused: {
                  updatePlayPauseButtons(false);
                  // BlinkHelper keeps toggling the current-time text until a later Preparing,
                  // Stopped or Playing event calls stopBlinking.
                  if (blinkHelper!=null) { blinkHelper.start(); }
                  break;
               }
               default:
                  break;
            }
            // update the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter!=null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are ignored while the seekbar field is null, which is the case
            // between onStop and the next updateMediaControls or Stopped event.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // set the current track title
            String nowPlayingText=intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.NOW_PLAYING_TEXT");
            // A non-empty text is blanked while the service reports Stopped and a real title is
            // showing, so text arriving after a stop does not bring the old title back. An empty
            // or missing text becomes the no-track string. Example: state Stopped, statusText
            // "Song A", incoming "Song A" gives an empty title.
            if ((nowPlayingText!=null) && (nowPlayingText.length()!=0)) {
               // don't display the track title if we've been stopped
               if (audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped
                  && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                  nowPlayingText="";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do here
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR".equals(action)) {
            // An error message replaces the title; if the broadcast has no message, the current
            // title is left as it is.
            String errorMessage=intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.ERROR_MESSAGE");
            if (errorMessage!=null) { setTrackTitle(errorMessage); }
         }
      }
   }

   /** receives broadcasts from the AudioCacheService */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
      }
   }

   /** background task that syncs the activity playlist with the streaming cache */
   final class CacheSyncTask extends AsyncTask {

      /**
       * This must be assigned before execute; doInBackground and onPostExecute read its fields
       * without checking it for null.
       */
      Audio269095 activity; // holds a reference to the parent activity

      /**
       * Runs on a worker thread and walks every playlist item, reconciling its cache entry with
       * current conditions. A pinned item loses its pin when wifi is down or its file is gone. A
       * downloaded, unpinned item is pinned when wifi and the file are both present, and reset to
       * NONE otherwise. A queued item starts downloading when online. PLAYING or STREAMING marks
       * on anything except the service's current track become STOPPED. The returned flag tells
       * onPostExecute whether anything was written.
       */
      @Override protected final Object doInBackground(Object[] params) {
         boolean didUpdate=false;
         if ((activity.playlist!=null) && (activity.cacheService!=null)) {
            // Both connectivity flags are read once, so every item in a pass is judged against the
            // same snapshot even if the network changes during the loop.
            boolean wifiAvailable=ConnectivityUtil.isWifiConnected(); // is wifi available?
            boolean onlineAvailable=ConnectivityUtil.isConnected(); // is an internet connection available?
            if (activity.audioService!=null) {
               boolean isMatching=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service is playing another playlist, isMatching is false. The status
               // checks below then treat every item as not current, whatever isSameTrack returns.
               AudioItem currentItem=(isMatching ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int count=activity.playlist.size();
               // The loop stops early when cancel is requested, as onStop does; items already
               // updated in that pass keep their new state.
               for (int index=0; ((index<count) && (!isCancelled())); index++) {
                  AudioItem item=activity.playlist.getItem(index);
                  if (item!=null) {
                     String url=item.uri;
                     boolean isCurrent=item.isSameTrack(currentItem); // true if we're looking at the current item
                     if (activity.cacheService.isLoaded(url)) { // is it in the cache?
                        CacheItem cacheItem=activity.cacheService.getItem(url);
                        // A pin survives only while wifi is up and the file exists. Example: a
                        // pinned item with wifi off is unpinned even though its file is still on
                        // disk.
                        if (cacheItem.pinned) { // is the item pinned for offline usage?
                           if (!(wifiAvailable && activity.cacheFileExists(cacheItem.path))) {
                              activity.cacheService.setItemFlag(url,false);
                              didUpdate=true;
                           }
                        } else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) { // there's a local file available
                           if (wifiAvailable && activity.cacheFileExists(cacheItem.path)) { // can we use the local file?
                              activity.cacheService.setItemFlag(url,true); // pin the downloaded item
                           } else {
                              activity.cacheService.setItemStatus(url,CacheItem.CacheState.NONE);
                           }
                           didUpdate=true;
                        }
                        CacheItem.CacheState state=cacheItem.state;
                        // Only QUEUED items start a download, and only when a connection exists
                        // and the item is downloadable and not a live stream.
                        if (onlineAvailable && state==CacheItem.CacheState.QUEUED) {
                           // download a queued file
                           if (item.isDownloadable() && !item.source.isLive()) {
                              activity.cacheService.downloadItem(item.uri);
                           }
                        } else if (((state==CacheItem.CacheState.PLAYING) || (state==CacheItem.CacheState.STREAMING))
                           && ((!isMatching) || (!isCurrent))) {
                           // items that are no longer current are marked as stopped
                           activity.cacheService.setItemStatus(url,CacheItem.CacheState.STOPPED);
                           didUpdate=true;
                        }
                     }
                     // The current item's cache status mirrors the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused. In any other state continue skips the
                     // item, so it keeps its earlier status and does not set didUpdate.
                     if ((isMatching) && (isCurrent)) {
                        // mark the current item with the playback status
                        CacheItem.CacheState currentState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              currentState=CacheItem.CacheState.STREAMING;
                           } else {
                              currentState=CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) { continue; }
                           currentState=CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setItemStatus(url,currentState);
                        didUpdate=true;
                     }
                  }
               }
            } else { // without the audio service we only update item availability
               // Applies the same pin and availability rules as the branch above without any
               // playback marks; continue skips items that need no change, so didUpdate reflects
               // only actual writes.
               int count=activity.playlist.size();
               for (int index=0; ((index<count) && (!isCancelled())); index++) {
                  AudioItem item=activity.playlist.getItem(index);
                  if (item!=null) {
                     String url=item.uri;
                     if (activity.cacheService.isLoaded(url)) { // is it in the cache?
                        CacheItem cacheItem=activity.cacheService.getItem(url);
                        if (cacheItem.pinned) { // is the item pinned for offline usage?
                           if (wifiAvailable && activity.cacheFileExists(cacheItem.path)) { continue; }
                           activity.cacheService.setItemFlag(url,false);
                        } else {
                           if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED) { continue; }
                           if (wifiAvailable && activity.cacheFileExists(cacheItem.path)) { // can we use the local file?
                              activity.cacheService.setItemFlag(url,true); // pin the downloaded item
                           } else {
                              activity.cacheService.setItemStatus(url,CacheItem.CacheState.NONE);
                           }
                        }
                        didUpdate=true;
                     }
                  }
               }
            }
         } else if (activity.playlist!=null) {
            AudioCacheService service=activity.cacheService;
         }
         // The flag is boxed so that onPostExecute can cast the Object result back to Boolean.
         return new Boolean(didUpdate);
      }

      @Override protected final void onCancelled() {}
      /**
       * Runs on the main thread. The list is rebound only when the pass finished without
       * cancellation and changed at least one entry.
       */
      @Override protected final void onPostExecute(Object result) {
         Boolean didUpdate=(Boolean)result;
         if ((!isCancelled()) && (didUpdate) && (activity.recyclerView != null)) { // refresh the view
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /** callback used by the file tag reading tasks */
   private class TrackDetailsCallback implements TrackDetailsListener {

      /**
       * Each instance keeps the activity and the one item whose tags are being read, because the
       * result callback does not identify the item.
       */
      private Audio269095 parent;
      private AudioItem item;

      TrackDetailsCallback(Audio269095 owner,AudioItem refItem) {
         parent=owner;
         item=refItem;
      }

      /**
       * Clears the in-flight task and pending item first, so the progress dialog's cancel listener
       * and a later state save see no request running. It then removes the progress dialog (id 3)
       * and opens the info dialog (id 2). With null details it falls back to the playlist title
       * and empty tag fields. The description always comes from the playlist item, the metadata
       * field is always empty, and scrolling starts at the top.
       */
      @Override public void onTrackDetails(TrackDetails trackDetails) {
         parent.infoTask=null;
         parent.pendingItem=null;
         parent.removeDialog(3);
         if (trackDetails != null) {
            parent.trackInfoTitle=trackDetails.title;
            parent.trackInfoAlbum=trackDetails.album;
            parent.trackInfoArtist=trackDetails.artist;
            parent.trackInfoYear=trackDetails.year;
         } else {
            parent.trackInfoTitle=item.title;
            parent.trackInfoAlbum="";
            parent.trackInfoArtist="";
            parent.trackInfoYear="";
         }
         parent.trackInfoShoutcast=""; // no shoutcast info on tracks
         parent.trackInfoDescription=item.description;
         parent.trackInfoScrollY=0;
         parent.showingTrackInfo=true;
         parent.showDialog(2);
      }

      /**
       * A failed read is treated like a null result, so the dialog still opens with the item's
       * title and description.
       */
      public final void failed() {
         onTrackDetails(null);
      }
   }

   /** shows the track information without tag details */
   private class TrackDetailsFallback implements Runnable {

      private Audio269095 parent;
      private AudioItem item;

      public TrackDetailsFallback(Audio269095 owner,AudioItem initialItem) {
         parent=owner;
         item=initialItem;
      }

      /**
       * Posted to the handler when the asset cannot be opened, so the info dialog opens after
       * onPrepareDialog has returned rather than from inside it.
       */
      @Override public final void run() {
         new TrackDetailsCallback(parent,item).onTrackDetails(null);
      }
   }

   /** callback used by the stream metadata task */
   private class TrackInfoCallback implements TrackInfoFetcher.TrackInfoListener {

      private Audio269095 parent;
      private AudioItem item;

      TrackInfoCallback(Audio269095 owner,AudioItem refItem) {
         parent=owner;
         item=refItem;
      }

      @Override public void onTrackInfo(TrackInfo trackInfo) {
         parent.showTrackInfo(item,trackInfo);
      }

      /**
       * A load error is shown as empty metadata, so the user still sees the item's title and
       * description instead of no dialog at all.
       */
      @Override public final void onLoadError(String url, int code) {
         parent.showTrackInfo(item,TrackInfo.empty());
      }
   }

   /** closes the progress dialog when there's no item to get track information for */
   private class TrackInfoErrorHandler implements Runnable {

      private Audio269095 parent;

      TrackInfoErrorHandler(Audio269095 owner) {
         parent=owner;
      }

      /**
       * Posted when dialog 3 is prepared with no pendingItem. Removing the dialog and clearing the
       * item lets the next request start fresh, and the toast tells the user why nothing appeared.
       */
      @Override public final void run() {
         parent.removeDialog(3);
         parent.pendingItem=null;
         parent.showToast(getString(R.string.error_could_not_get_selected_item));
      }
   }

   /** callback for PlaylistManager broadcast messages */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
       * manager's current playlist after copying the stored repeat and shuffle modes onto it, hand
       * it to the service, and redraw the list and icons. PLAYLIST_NOT_LOADED falls back to
       * expanding from resources, and an expansion error only hides the refresh progress.
       */
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // updateService must be computed before playlist is replaced. It is true when the
            // service has no playlist or is still on our old one, which is what allows the new
            // list to be pushed into the service below.
            boolean updateService=((audioService!=null) && ((audioService.getPlaylist()==null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode=getRepeatMode();
            Playlist.ShuffleMode shuffleMode=getShuffleMode();
            Playlist currentPlaylist= Audio269095_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               attachPlaylistToService(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode()); // update shuffle icon appearance
               updateRepeatIcon(getRepeatMode()); // update repeat icon appearance
               // Only the loaded branch saves here; expandPlaylist asks the manager to save by
               // itself through SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (updateService) { // make sure the service uses the same playlist we use
                  audioService.setPlaylist(playlist);
                  audioService.pendingTrack = 0; // always reset starting position
               }
               updateMediaControls();
               // check to see if the track is paused
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
               }
            }
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist(); // if we can't load a saved playlist, try to expand it
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService=((audioService!=null) && ((audioService.getPlaylist()==null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode=getRepeatMode();
            Playlist.ShuffleMode shuffleMode=getShuffleMode();
            Playlist currentPlaylist= Audio269095_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               attachPlaylistToService(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode()); // update shuffle icon appearance
               updateRepeatIcon(getRepeatMode()); // update repeat icon appearance
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.pendingTrack = 0; // always reset starting position
               }
            }
            // Progress is hidden whether or not the manager delivered a playlist.
            hideRefreshProgress();
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PlaylistStatus.valueOf throws for a name that is not a constant. Only an expansion
            // error stops the refresh indicator; saving and loading errors change nothing here.
            String statusString= intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  default:
                     break;
               }
            }
         }
      }
   }

   /** callback for ringtone set broadcast messages */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /** blinks the current time indicator while the track is paused */
   private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
      // Each call flips the current-time text while BlinkHelper supplies the timing. blinkVisible
      // holds the state to apply next, so with its initial false the first call hides the text.
      @Override public final void run() {
         if (currentTimeView!=null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible=!blinkVisible;
         }
      }
   });

   /** a Runnable used to update the position indicator for the current playlist track */
   private Runnable progressUpdater= new Runnable() {
      // Reschedules itself every 1000 ms on the seekbar while the service reports playing, so it
      // stops by itself after a pause or stop, and also when onStop has cleared the seekbar field.
      // A position of -1 counts as unknown: the bar is given -1 and the text reads 0:00.
      @Override public final void run() {
         if (audioService!=null) {
            if (seekBar!=null) {
               int position=audioService.getPosition();
               if (position!=-1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Builds the controls and the list, restores dialog and refresh state from the bundle, then
    * decides where the playlist comes from. If the manager is already loading or expanding, the
    * activity waits for its broadcast. An expandable playlist is loaded asynchronously. Otherwise
    * the playlist is built at once from four resource arrays. Binding the service is left to
    * onStart.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // get the broadcast manager
      localBroadcastManager= LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio269095_activity_title);
      // The controls are inflated into the stub at runtime. With NO_ID as the inflated id, the
      // inflated view keeps the id from its own layout. If inflate returns null, the stub is
      // hidden.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) { stub.setVisibility(View.GONE); }
      }
      // Buttons are kept in fields or looked up once. A single click listener, this activity,
      // tells them apart by view id in onClick.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton!=null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton!=null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton!=null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton!=null) {
         repeatButton.setOnClickListener(this);
      }
      // construct the RecyclerView
      recyclerView=(RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager=new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // get the app's name for share intents
      if (appNameRes==-1) {
         appNameRes= ActivityStyleResolver.resolve(this);
      }
      // True when the info dialog was open, or a metadata request was in flight, at save time; it
      // makes the playlist load below use a maximum age of 0.
      boolean trackInfoPending; // true if track information was showing or being retrieved
      if (savedInstanceState!=null) { // get the complete state
         trackInfoPending=savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo=trackInfoPending;
         lastBadHtml=savedInstanceState.getString("LastBad7Html");
         pendingItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem!=null) { trackInfoPending=true; }
         trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear=savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
         statusText=savedInstanceState.getString("StatusText");
         if (statusText!=null) { setTrackTitle(statusText); }
         // The key StartProgressWhenActionReady holds refreshInProgress, so a refresh that was
         // running before recreation is shown again once the menu exists.
         refreshInProgress=savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending=false;
      }
      Intent intent = getIntent();
      if (intent!=null) {
         // -1 when the extra is absent, which means no auto-play request.
         autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
         intent.getBooleanExtra("fromNotification",false);
      }
      autoPlayPending=false;
      // While the manager is busy, its result arrives later as a PLAYLIST_LOADED or
      // PLAYLIST_EXPANDED broadcast, handled by the receiver that onStart registers. Expandability
      // is recomputed only on a fresh start, because a restored bundle already holds both flags.
      if (Audio269095_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269095_track_types, R.array.Audio269095_track_files);
         }
         if (Audio269095_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      } else {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269095_track_types, R.array.Audio269095_track_files);
         if (playlistIsExpandable) {
            needRefreshAction = true;
            // On a normal start the load request carries a maximum age of 86400000 ms, which is 24
            // hours; when track information was showing or pending, it carries 0 instead.
            long loadDelay = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
            loadPlaylist(loadDelay); // load the playlist asynchronously
         } else { // if the playlist isn't expandable, then use the manual setup
            // Uses the same storage key and id as expandPlaylist, but here the playlist is built
            // synchronously from the four resource arrays.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.storageKey = "Audio269095/playlist_743888_688754_269095";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
               R.array.Audio269095_track_files, R.array.Audio269095_track_titles, R.array.Audio269095_track_descriptions, R.array.Audio269095_track_types);
            resourceExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.id = getClass().getName();
            // The playlist is ready at once on this path, so the view is refreshed without waiting
            // for any broadcast.
            playlist = resourceExpander.build();
            refreshPlaylistView();
         }
      }
      // The hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadBanner(this,((LinearLayout)findViewById(R.id.contentAdLayout)),AdConfig.AdPlacement.BANNER); // attach the advertisement
      // save the display rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation=display.getRotation();
      }
      // get the primary color and apply it to items in the activity
      applyThemeColors(-1);
   }

   /**
    * Supplies audio_main to the base class; every view id looked up in this activity comes from
    * that layout or the music controls inflated into it.
    */
   @Override protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Reads the player type, then binds with BIND_AUTO_CREATE using a START intent and registers
    * the three receivers. Each registration is guarded by a null field that onStop resets, so a
    * start and stop cycle registers each receiver once.
    */
   @Override protected void onStart() {
      super.onStart();
      playerType=PodcastPreferences.getPlayerType(this);
      if ((!serviceBound) && (!bindRequested)) {
         bindRequested=true;
         Intent startIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.START",null,this, AudioService.class);
         startIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE",0);
         bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter audioServiceFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver!=null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }
      if (setRingtoneReceiver==null) {
         IntentFilter setRingtoneFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_SET");
         setRingtoneFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.ERROR");
         setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
         }
      }
      if (playlistManagerReceiver==null) {
         IntentFilter playlistManagerFilter = new IntentFilter("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
         }
      }
      // The controls are refreshed even before the bind completes; without a service reference
      // they show the disabled, no-track, 0:00 state.
      updateMediaControls();
   }

   @Override protected void onResume() {
      super.onResume();
   }

   @Override protected void onPause() {
      super.onPause();
      // Saves the first visible row and the playlist position on every pause, so
      // refreshPlaylistView can scroll back to the same place.
      savePlaybackState();
      retainingInstance=false;
   }

   @Override protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion, a
      // SAVED status reloads with the 86400000 ms maximum age, and any other status does nothing.
      if (playlistIsExpandable) {
         AdHelper.refresh();
         PlaylistStatus playlistStatus= Audio269095_PlaylistManager.readStatus(Audio269095.this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L); // load the playlist asynchronously
         }
      }
   }

   @Override public Object onRetainCustomNonConfigurationInstance() {
      // onPause sets this flag back to false.
      retainingInstance=true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves every value that onCreate reads back. The scroll offset is taken from the live dialog
    * view only while the info dialog is showing; otherwise no offset is written, and onCreate
    * defaults it to 0.
    */
   @Override public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if (pendingItem!=null) { savedInstanceState.putParcelable("GettingTrackInfo",pendingItem); }
      savedInstanceState.putString("LastBad7Html",lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
      View scrollView;
      if ((showingTrackInfo) && (trackInfoView!=null) && ((scrollView=trackInfoView.findViewById(R.id.scrollview)) != null)) {
         trackInfoScrollY=scrollView.getScrollY();
         savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
      savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear",trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady",refreshInProgress);
      savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable",playlistIsExpandable);
      savedInstanceState.putString("StatusText",statusText);
   }

   @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the playlist if it is expandable and the manager is idle, cancels the cache sync,
    * unbinds the service, unregisters the receivers, and finally drops view references. Clearing
    * trackTitleView and seekBar forces fresh lookups after a restart and stops POSITION updates
    * and progressUpdater until updateMediaControls runs again.
    */
   @Override protected void onStop() {
      super.onStop();
      if (playlistIsExpandable && !Audio269095_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist(); // only save the playlist if we're finished expanding it
      }
      // make sure we stop our cache sync task, if it's running
      if (cacheTask!=null) {
         cacheTask.cancel(true);
         cacheTask=null;
      }
      if (serviceBound || bindRequested) {
         // unbindService is called whether the bind finished or was only requested, which matches
         // the single bindService call that set either flag.
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested=false;
      }
      if (audioServiceReceiver!=null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver=null;
      }
      if (setRingtoneReceiver!=null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver=null;
      }
      if (playlistManagerReceiver!=null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver=null;
      }
      trackTitleView=null;
      seekBar=null;
      // Also resets refreshInProgress, so the indicator is not started again by a later
      // onCreateOptionsMenu.
      hideRefreshProgress();
   }

   /**
    * The platform calls this each time showDialog runs, after onCreateDialog on first use. Case 2
    * fills the info view from the trackInfo fields. Case 3 starts the metadata request for
    * pendingItem, or posts an error handler when there is none.
    */
   @Override protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id,dialog);
      switch (id) {
         case 2: { // track information
            // trackInfoView is created by onCreateDialog(2); when the flag has already been
            // cleared, the view is left as it is.
            if ((!showingTrackInfo) || (trackInfoView==null)) {
               break;
            }
            TextView textView;
            // set the title string
            if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
               textView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // set the artist string
            View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
            View artistLine=trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist!=null) && (trackInfoArtist.length()>0)) {
               if (artistHeading!=null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine!=null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (textView!=null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading!=null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine!=null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (textView!=null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // set the album string
            View albumHeading=trackInfoView.findViewById(R.id.album_heading);
            View albumLine=trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum!=null) && (trackInfoAlbum.length()>0)) {
               if (albumHeading!=null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine!=null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (textView!=null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading!=null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine!=null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (textView!=null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // set the year string
            View yearHeading=trackInfoView.findViewById(R.id.year_heading);
            View yearLine=trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear!=null) && (trackInfoYear.length()>0)) {
               if (yearHeading!=null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine!=null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (textView!=null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading!=null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine!=null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (textView!=null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // set the shoutcast string
            View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast!=null) && (trackInfoShoutcast.length()>0)) {
               if (shoutcastHeading!=null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine!=null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (textView!=null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading!=null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine!=null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (textView!=null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // set the description string
            View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine=trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription!=null) && (trackInfoDescription.length()>0)) {
               if (descriptionHeading!=null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine!=null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (textView!=null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // restore the scrolling position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Scrolling is posted so it runs after layout. Before layout the scroll
                     // view's content has no height, and scrollTo would be clamped to 0.
                     scrollView.post(new Runnable() {
                        @Override public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading!=null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine!=null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (textView!=null) {
                  textView.setVisibility(View.GONE);
               }
            }
            break;
         }
         case 3: { // progress dialog, get track information
            AudioItem refItem=pendingItem;
            if (refItem!=null) {
               // Live items ask for stream metadata unless their url equals lastBadHtml, in which
               // case empty information is shown at once. Other items read file tags, either from
               // the app's assets or from their uri.
               if (refItem.source.isLive()) {
                  if (hasNewHtml(refItem.uri)) {
                     pendingItem=refItem;
                     Audio269095TrackInfoCallback callback = new Audio269095TrackInfoCallback(Audio269095.this, refItem);
                     ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(callback);
                     // infoTask is stored so the progress dialog's cancel listener and onDestroy
                     // can cancel it with interruption.
                     infoTask = metadataTask;
                     metadataTask.execute(new String[] { refItem.uri });
                  } else {
                     showTrackInfo(refItem, TrackInfo.empty());
                  }
               } else {
                  pendingItem = refItem;
                  Audio269095TrackDetailsCallback callback = new Audio269095TrackDetailsCallback(Audio269095.this, refItem);
                  if (refItem.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(callback);
                     infoTask = assetTask;
                     try {
                        String url = refItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is joined with the url, so "songs" and "a.mp3" give
                        // "songs/a.mp3". A null or empty folder, or no list yet while it still
                        // loads, leaves the url unchanged.
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch clears the request and posts the fallback, which shows the
                        // title and description without tags.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Audio269095TrackDetailsFallback(Audio269095.this, refItem));
                        }
                     }
                  } else {
                     ItemInfoTask itemTask = new ItemInfoTask(callback);
                     infoTask = itemTask;
                     itemTask.execute(new String[] { refItem.uri });
                  }
               }
            } else {
               // The error handler is posted rather than run here, so the dialog is removed only
               // after preparation has returned.
               if (handler!=null) {
                  handler.post(new TrackInfoErrorHandler(Audio269095.this));
               }
            }
            break;
         }
      }
   }

   /**
    * Dialog 2 is built around a newly inflated audio_track_info view, kept in trackInfoView for
    * onPrepareDialog. Dialog 3 is an indeterminate progress dialog. Closing or cancelling the info
    * dialog clears showingTrackInfo, so a later save does not reopen it.
    */
   @Override protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2: { // track information
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info,null);
            // build the alert dialog
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this);
            dialog=builder.
               setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog,int id) {
                     showingTrackInfo=false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo=false;
                  }
               }).
               create();
            break;
         }
         case 3: { // progress dialog, gets track information
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task with interruption and
            // removes dialog 3, so the next request creates a fresh one. With no task running, the
            // dialog only closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override public void onCancel(DialogInterface dialog) {
                  if (infoTask!=null) {
                     infoTask.cancel(true);
                     infoTask=null;
                     pendingItem=null;
                     removeDialog(3);
                  }
               }
            });
            dialog=progressDialog;
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * Returns true for every handled selection and for the ones that show an error toast. An id of
    * -1 or an unknown inner group goes to the base class. Ringtone, notification and alarm first
    * check the write-settings permission, then either save at once or ask for it, keeping the
    * group and track index for the resumed request.
    */
   @Override public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track's list index, because onContextMenuCreated adds every entry as
      // menu.add(group, listIndex, ...). The group id picks the action: 6 is track info, 1 to 4
      // are ringtone, notification, alarm and share, and 11 to 19 are the cache and playback
      // actions.
      int id = item.getItemId();
      if (id != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent intent = null;
            menuGroups:
            switch (groupId) {
               case 1: { // ringtone
                  if (ringtoneEnabled) {
                     // Before API 23 canWriteSettings is always true. From API 23 on,
                     // requestWriteSettingsPermission opens the system screen and onActivityResult
                     // resumes the save.
                     if (canWriteSettings()) {
                        saveAudioWithPermission(1, id);
                        return true;
                     }
                     requestWriteSettingsPermission(1, id);
                     return true;
                  }
                  break;
               }
               case 2: { // notification sound
                  if (notificationEnabled) {
                     if (canWriteSettings()) {
                        saveAudioWithPermission(2, id);
                        return true;
                     }
                     requestWriteSettingsPermission(2, id);
                     return true;
                  }
                  break;
               }
               case 3: { // alarm sound
                  if (alarmEnabled) {
                     if (canWriteSettings()) {
                        saveAudioWithPermission(3, id);
                        return true;
                     }
                     requestWriteSettingsPermission(3, id);
                     return true;
                  }
                  break;
               }
               case 4: { // share
                  if (shareEnabled) {
                     // A missing playlist or item shows a toast and leaves intent null, so break
                     // leads to the final return true without starting a share.
                     if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                           String message = formatTrackTitle(audioItem);
                           String shareText = (message.length() == 0
                              ? getString(R.string.listening_to, ActivityStyleResolver.resolveName(this, appNameRes)) : message);
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                     if (intent != null) {
                        startActivity(intent);
                        return true;
                     }
                  }
                  break;
               }
               default: {
                  switch (groupId) {
                     // Builds a PLAY intent for this track and wraps it in a PendingIntent that
                     // goes to the cache download as its autoplay action. A second PendingIntent
                     // for the manager's load action travels inside it. Each PendingIntent uses a
                     // fresh IdGenerator request code, so the platform does not merge it with an
                     // earlier one.
                     case 11: { // cache the item and play it
                        if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(id);
                           if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                              int requestCode = IdGenerator.next();
                              String itemTitle = audioItem.title;
                              Intent playIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.audio.action.PLAY", null, this, AudioService.class);
                              playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX", id);
                              playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
                              playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_ID", playlist.id);
                              playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_MANAGER_PREFIX", Audio269095_PlaylistManager.getActionPrefix());
                              if (itemTitle != null && !itemTitle.isEmpty()) {
                                 playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TITLE", itemTitle);
                              }
                              Intent loadIntent = Audio269095_PlaylistManager.createLoadIntent(this, "Audio269095_playlist.json");
                              playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                              if (autoPlayIntent != null) {
                                 if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    // A plain break leaves only the inner switch, so control
                                    // reaches the analytics calls and then returns true.
                                    break;
                                 }
                                 // use startService() to load a new service for asynchronous download
                                 Intent downloadIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                 downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", audioItem.uri);
                                 downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY", true);
                                 downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                 startService(downloadIntent);
                                 break;
                              }
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              return true;
                           }
                        }
                        // The labelled break leaves both switches and reaches the final return
                        // true without the analytics calls.
                        break menuGroups;
                     }
                     case 12: { // cache the item
                        if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(id);
                           if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                              if (cacheService != null) {
                                 cacheService.downloadItem(audioItem.uri);
                                 return true;
                              }
                              // use startService() to load a new service for asynchronous download
                              Intent downloadIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.AUTOPLAY", false);
                              startService(downloadIntent);
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     case 13: { // cancel the download
                        // Cancelling needs the bound cache service; without it nothing happens,
                        // and true is still returned.
                        if (playlist != null && cacheService != null) {
                           AudioItem audioItem = playlist.getItem(id);
                           if (audioItem != null) {
                              cacheService.cancelDownload(audioItem.uri);
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     case 14:
                     case 15: { // play
                        playTrack(id);
                        break;
                     }
                     case 16: { // pause
                        // Pause and stop apply only when the service is playing our playlist and
                        // the index is playable. The service's pending start index and auto-play
                        // flag are cleared before the action is sent.
                        if ((audioService!=null) && (playlist!=null)
                           && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(id)) {
                           audioService.pendingTrack = 0; // always reset starting index
                           audioService.setPendingPlay(false); // always reset auto-play
                           Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                           startService(pauseIntent);
                           return true;
                        }
                        break menuGroups;
                     }
                     case 17: { // stop
                        if ((audioService!=null) && (playlist!=null)
                           && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(id)) {
                           audioService.pendingTrack = 0; // always reset starting index
                           audioService.setPendingPlay(false); // always reset auto-play
                           Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                           startService(stopIntent);
                           return true;
                        }
                        break menuGroups;
                     }
                     // Example: track 3 of our playing playlist seeks the service to 0 and records
                     // progress 0 for its uri. A track from a list the service is not playing only
                     // records progress 0, which needs the cache service. The rows are redrawn
                     // only when something was written.
                     case 18: { // rewind to the start of the track
                        if ((audioService!=null) && (playlist!=null)) {
                           boolean refresh=false;
                           if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayItem(id)) {
                              audioService.pendingTrack = 0; // always reset starting index
                              audioService.setPendingPlay(false); // always reset auto-play
                              audioService.seekTo(0);
                              if (cacheService!=null) { // save the current position
                                 cacheService.setItemProgress(playlist.getUri(id),0);
                              }
                              refresh=true;
                           } else if (cacheService!=null) { // save the current position
                              cacheService.setItemProgress(playlist.getUri(id),0);
                              refresh=true;
                           }
                           if (refresh) {
                              RecyclerView.Adapter adapter = recyclerView.getAdapter();
                              if (adapter != null) {
                                 adapter.notifyDataSetChanged();
                                 return true;
                              }
                           }
                        }
                        break menuGroups;
                     }
                     case 19: { // delete from the cache
                        if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(id);
                           if (audioItem != null) {
                              if (cacheService != null) {
                                 cacheService.deleteItem(audioItem.uri);
                                 return true;
                              }
                              // use startService() to load a new service for asynchronous delete
                              Intent deleteIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", audioItem.uri);
                              startService(deleteIntent);
                              return true;
                           }
                        }
                        break menuGroups;
                     }
                     default:
                        return super.onContextItemSelected(item);
                  }
                  getEventKey();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
         } else if (playlist != null) { // track information
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
               audioItem.source.isLive();
               pendingItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Removes the share and refresh items when they are not wanted. refreshItem is kept only when
    * needRefreshAction is set, so showRefreshProgress can expand it. A refresh requested before
    * the menu existed is started here.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // show or hide the share menu item
      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // if we need it, get the refresh item and reset its icon state if refresh is in progress
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            showRefreshProgress();
         }
      } else {
         refreshItem=null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater,menu,false);
   }

   /**
    * Checks the submenu entry that matches the stored modes each time the menu opens. Any shuffle
    * mode other than SEQUENTIAL checks shuffle-on, and any repeat mode other than ONE_TRACK and
    * ALL_TRACKS checks repeat-off.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      // find the menu item
      MenuItem item=menu.findItem(R.id.shuffle_mode);
      // setup the shuffle mode menu items
      if (item!=null) {
         SubMenu shuffleMenu=item.getSubMenu();
         if (shuffleMenu!=null) {
            item=shuffleMenu.findItem((getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
            if (item!=null) {
               item.setChecked(true);
            }
         }
      }
      // setup the repeat mode menu items
      item=menu.findItem(R.id.repeat_mode);
      if (item!=null) {
         SubMenu repeatMenu=item.getSubMenu();
         if (repeatMenu!=null) {
            Playlist.RepeatMode repeatMode=getRepeatMode();
            int repeatId=R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK: { repeatId=R.id.repeat_mode_single; break; }
               case ALL_TRACKS: { repeatId=R.id.repeat_mode_all; break; }
               default: break;
            }
            item=repeatMenu.findItem(repeatId);
            if (item!=null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         // This entry only shows the no-current-track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled=true;
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before expansion, so refreshPlaylistView can restore it
            // when the new list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled=true;
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist!=null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled=true;
            } else {
               handled=false;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist!=null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled=true;
            } else {
               handled=false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist!=null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled=true;
            } else {
               handled=false;
            }
            break;
         }
         // The share text is chosen in this order: the prepared service's now-playing title plus
         // the uri for a remote current item, then the playlist's current item, then the app name.
         // Example: a prepared service with title "Song A" and a remote item gives the
         // listening_to text for "Song A", a space, and the uri.
         case R.id.share: {
            String message="";
            if (audioService!=null && audioService.isPrepared()) {
               String trackTitle=audioService.getNowPlayingText();
               if (trackTitle!=null && trackTitle.length()>0 && !trackTitle.equals(getString(R.string.no_track))) {
                  message=getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem=audioService.getCurrentItem();
               if (currentItem!=null && currentItem.isRemote()) {
                  if (message.length()>0) {
                     message=message+" ";
                  }
                  message=message+currentItem.uri;
               }
            } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
               message=formatTrackTitle(playlist.getCurrentItem());
            }
            String shareText=(message.length()==0
               ? getString(R.string.listening_to, ActivityStyleResolver.resolveName(this, appNameRes)) : message);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled=true;
            break;
         }
         // The mode is applied here and the item is still reported as unhandled, so the base class
         // also receives it.
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled=false;
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled=false;
            break;
         }
         case R.id.stop: {
            if (audioService!=null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled=true;
            break;
         }
         default:
            handled=false;
            break;
      }
      if (!handled) {
         return super.onOptionsItemSelected(item);
      }
      return true;
   }

   /**
    * A swatch of -1 leaves the controls background unchanged; the themed color is passed to
    * applyThemeColors in every case.
    */
   @Override protected void onToolbarSwatchReady(int primarySwatchColor,int primaryThemedColor) {
      if (primarySwatchColor!=-1) {
         swatchColor=primarySwatchColor;
         LinearLayout musicControl=(LinearLayout)this.findViewById(R.id.music_controls);
         if (musicControl!=null) {
            musicControl.setBackgroundColor(swatchColor);
         }
      }
      applyThemeColors(primaryThemedColor);
   }

   @Override protected void onDestroy() {
      // Any metadata request is cancelled so its callback does not act on a finished activity.
      // audioService is cleared only here, not in onStop.
      if (infoTask!=null) {
         infoTask.cancel(true);
         infoTask=null;
      }
      pendingItem=null;
      audioService=null;
      super.onDestroy();
   }

   @Override public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this,((LinearLayout)findViewById(R.id.contentAdLayout)),AdConfig.AdPlacement.BANNER); // attach the advertisement
   }

   @Override public void onBackPressed() {
      super.onBackPressed();
   }

   @Override protected void onUserLeaveHint() {
   }

   /** Called when one of the music control buttons is clicked */
   @Override public void onClick(View v) {
      // Play hands our playlist to the service and starts at its current index, or 0 without a
      // playlist; the other buttons send their actions only when a service reference exists.
      if (v == null) return;
      int resourceId = v.getId();
      if (resourceId == R.id.play) {
         if (audioService!=null) {
            audioService.setPlaylist(playlist); // always reset playlist
            audioService.pendingTrack = 0; // always reset starting position
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,audioService.getClass());
            playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX",playlist !=null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventKey();
            getActivityTitleForAnalytics();
         }
      } else if (resourceId == R.id.pause) {
         if (audioService!=null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,audioService.getClass());
            startService(pauseIntent);
         }
      } else if (resourceId == R.id.stop) {
         if (audioService!=null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,audioService.getClass());
            startService(stopIntent);
         }
      } else if (resourceId == R.id.prev) {
         // When the service is playing another list, previous and next only move our own list's
         // current index and redraw the rows; nothing is sent to the service.
         if (isPlayingPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,audioService.getClass());
            startService(prevIntent);
         } else if (playlist!=null)  {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter!=null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (resourceId == R.id.next) {
         if (isPlayingPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this,audioService.getClass());
            startService(nextIntent);
         } else if (playlist!=null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter!=null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (resourceId == R.id.indicator_shuffle) {
         Playlist.ShuffleMode shuffleMode=getShuffleMode();
         if (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (resourceId == R.id.indicator_repeat) {
         Playlist.RepeatMode repeatMode=getRepeatMode();
         // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
         // each change with its own toast.
         switch (repeatMode) { // cycle through the repeat modes
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
               break;
            }
            default:
               break;
         }
      }
   }

   @Override public void onTrackSelected(int listIndex) {
      // Negative indexes are ignored, so no playback or analytics call happens for them.
      if (listIndex<0) {
         return;
      }
      playTrack(listIndex);
      getEventKey();
      getActivityTitleForAnalytics();
   }

   @Override public void onContextMenuCreated(ContextMenu menu, int listIndex) {
      // Every entry uses the track index as item id and the action as group id, which
      // onContextItemSelected decodes. Nothing is added for an invalid index, and the ringtone
      // entry also needs telephony hardware.
      if ((playlist != null) && (playlist.isValidIndex(listIndex))) {
         AudioItem item=playlist.getItem(listIndex);
         if (item!=null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /** Returns the activity title used in analytics calls */
   @Override protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio269095_activity_title);
   }

   /** Returns the type of associated activity (used to generate analytics data) */
   @Override protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /** Returns the class names of the parent activities */
   @Override public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override protected boolean isDetailActivity() {
      return false;
   }

   @Override protected boolean isParentReachable() {
      return helper.isReachable(this,"material");
   }

   @Override protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Looks up the seekbar again and sets the whole control strip. With no service, or with the
    * service on another playlist, the strip goes to a disabled 0:00 state with the no-track title.
    * Otherwise the maximum is the duration, the title is taken from the service only when none is
    * shown, and progressUpdater is posted while playing. The seek listener is replaced on every
    * call.
    */
   private void updateMediaControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar!=null) {
         if ((audioService==null) || (!isPlayingPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter!=null) {
               adapter.notifyDataSetChanged();
            }
         } else { // audioService exists, and it's playing our playlist
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // A null trackTitleView means the view was released by onStop or playTrack, so the
               // title is refreshed from the service; an existing real title is kept.
               if ((trackTitleView==null) || (this.statusText==null) || (this.statusText.equals(getString(R.string.no_track)))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String currentTimeText;
               int position=audioService.getPosition();
               if (position!=-1) {
                  seekBar.setProgress(position);
                  currentTimeText=TimeFormat.format(position);
               } else {
                  seekBar.setProgress(0);
                  currentTimeText="0:00";
               }
               setCurrentTime(currentTimeText);
               String totalTimeText;
               int totalTime=audioService.getDuration();
               // A duration of -1 is shown as 0:00 rather than formatted.
               if (totalTime!=-1) {
                  totalTimeText=TimeFormat.format(totalTime);
               } else {
                  totalTimeText="0:00";
               }
               setTotalTime(totalTimeText);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) { // only seek when the user moved the seekbar
                     if (audioService!=null) {
                        if (isPlayingPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                     }
                  }
               }
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) { }
               @Override
               public final  void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
      // service is playing our playlist.
      boolean isPlayingPlaylist=((isPlaying) && (isPlayingPlaylist())); // make sure it matches playing our playlist, not someone else's
      // show / hide the playback buttons
      if (playButton==null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton!=null) {
         if (isPlayingPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton==null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton!=null) {
         if (isPlayingPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Asks the playlist manager service to load Audio269095_playlist.json, passing msDelay as
    * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast.
    */
   private void loadPlaylist (long msDelay) {
      Intent playlistIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.action.LOAD", null, Audio269095.this, Audio269095_PlaylistManager.class);
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME", "Audio269095_playlist.json");
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.MAX_AGE_MILLISECS", msDelay);
      startService(playlistIntent);
   }

   /**
    * Stores an expander-built playlist with the current modes, storage key and id in the manager's
    * current slot, then sends the four resource array ids for the manager to expand and save.
    * PLAYLIST_EXPANDED or ERROR follows, and the refresh indicator runs until then.
    */
   private void expandPlaylist() {
      Intent playlistIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269095_PlaylistManager.class);
      // set up the playlist builder
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.storageKey = "Audio269095/playlist_743888_688754_269095";
      expander.kind = Playlist.PlaylistKind.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Audio269095_PlaylistManager.setCurrentPlaylist(expander.build());
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILES_RES_ID",R.array.Audio269095_track_files);
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio269095_track_titles);
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio269095_track_descriptions);
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio269095_track_types);
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME","Audio269095_playlist.json");
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
      startService(playlistIntent);
      showRefreshProgress();
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, restores the row saved by
    * savePlaybackState, and then consumes any pending auto-play. It returns early when there is no
    * recycler view.
    */
   private void refreshPlaylistView() {
      // refresh the playlist associated with the activity
      if (recyclerView==null) { return; }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this,this,playlist,R.layout.audio_list_row_audio269095));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // setup view state from our saved preferences
      SharedPreferences prefs=this.getPreferences(Context.MODE_PRIVATE);
      if (prefs!=null) {
         int listIndex=prefs.getInt("listIndex",0);
         if (layoutManager!=null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // auto-play if we can...
      if ((playlist!=null) && (audioService!=null)) {
         if (autoPlayTrack>=0) {
            boolean isCurrent=playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. The request is consumed either way.
            if ((audioService.isStopped()) || (audioService.isPaused() && !isCurrent)) {
               playTrack(autoPlayTrack); // play the selected track
            }
            autoPlayTrack=-1;
         } else {
            // With neither request pending, autoPlayPending stays false and nothing is played.
            if (!autoPlayPending) {
               return;
            }
            boolean isCurrent=playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || (audioService.isPaused() && !isCurrent)) {
               playTrack(0); // play the first track
            }
         }
         autoPlayPending=false;
      }
   }

   /**
    * The mode preferences live in a named file, separate from the activity's getPreferences file
    * that holds the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.pelnevik.syekh.habaib.bossarponapp.AudioActivity",Context.MODE_PRIVATE);
   }

   /**
    * The preference read defaults to OFF, so the fallbacks below run only if getPrefs returns
    * null. valueOf throws for a stored name that is not a RepeatMode constant.
    */
   private Playlist.RepeatMode getRepeatMode() { // get the repeat state from shared preferences
      Playlist.RepeatMode repeatMode=null;
      SharedPreferences prefs=getPrefs();
      if (prefs!=null) {
         String repeatState=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode=Playlist.RepeatMode.valueOf(repeatState);
      }
      if (repeatMode==null) {
         if (playlist!=null) {
            repeatMode=playlist.repeatMode;
         } else if (audioService!=null) {
            repeatMode=audioService.getRepeatMode();
         } else {
            repeatMode=Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Like getRepeatMode: the default is SEQUENTIAL, the fallbacks apply only without preferences,
    * and an unknown stored name throws.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode=null;
      SharedPreferences prefs=getPrefs();
      if (prefs!=null) {
         String shuffleState=prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode=Playlist.ShuffleMode.valueOf(shuffleState);
      }
      if (shuffleMode==null) {
         if (playlist!=null) {
            shuffleMode=playlist.shuffleMode;
         } else if (audioService!=null) {
            shuffleMode=audioService.getShuffleMode();
         } else {
            shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * SHUFFLE only recolors and keeps the current drawable; every other mode resets the shuffle
    * drawable and uses indicatorColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton=(ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton!=null) {
         switch (shuffleMode) {
            case SHUFFLE: {
               shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SEQUENTIAL: {
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to our playlist and reshuffles it when shuffle is turned on. The service's
    * playlist gets the same mode and is reshuffled separately only when it does not match ours, so
    * a shared list is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      // set the shuffle state and update the image view
      if (playlist!=null) {
         playlist.shuffleMode=shuffleMode;
         if (shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      if ((recyclerView!=null) && (recyclerView.getAdapter()!=null)) {
         recyclerView.getAdapter().notifyDataSetChanged();
      }
      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist!=null) {
         servicePlaylist.shuffleMode=shuffleMode;
         if ((shuffleMode==Playlist.ShuffleMode.SHUFFLE) && ((playlist==null) || (!servicePlaylist.matches(playlist)))) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);
      // save the shuffle mode
      SharedPreferences prefs=getPrefs();
      if (prefs!=null) {
         SharedPreferences.Editor editor=prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the new mode is stored before the toast appears and
            // before any later read.
            editor.commit();
         }
      }
      if ((toastMessage!=null) && (toastMessage.length()>0)) {
         showToast(toastMessage);
      }
   }

   /**
    * ONE_TRACK and ALL_TRACKS use primaryColor as an active tint; OFF and any other value use
    * indicatorColor with the plain repeat drawable.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatView=(ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         switch (repeatMode) {
            case ONE_TRACK: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeAttrs.resolveColor(this,R.attr.colorPrimary));
               repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case OFF: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Updates the service first, then our playlist, redraws the icon and stores REPEAT_MODE; a null
    * toast message shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      // set the repeat state and update the image view
      if (audioService!=null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist!=null) {
         playlist.repeatMode=repeatMode;
      }
      updateRepeatIcon(repeatMode);
      // save the repeat mode
      SharedPreferences prefs=getPrefs();
      if (prefs!= null) {
         SharedPreferences.Editor editor=prefs.edit();
         if (editor!=null) {
            editor.putString("REPEAT_MODE",repeatMode.name());
            editor.commit();
         }
      }
      if ((toastMessage!=null) && (toastMessage.length()>0)) {
         showToast(toastMessage);
      }
   }

   /**
    * Stores the first fully visible row (0 when there is none) and, with a playlist, its player
    * state name and current index in the activity's private preferences; refreshPlaylistView reads
    * listIndex back.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         // find the first visible view position to restore later
         int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleIndex == RecyclerView.NO_POSITION) { firstVisibleIndex = 0; }
         // save the current view state
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void savePlaylist() {
      // The manager reads the playlist from its static current slot, so the slot is filled before
      // the SAVE intent is sent.
      Intent playlistIntent = new Intent("com.pelnevik.syekh.habaib.bossarponapp.Audio269095.PlaylistManager.action.SAVE", null, Audio269095.this, Audio269095_PlaylistManager.class);
      playlistIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.PlaylistManager.extra.FILENAME","Audio269095_playlist.json");
      Audio269095_PlaylistManager.setCurrentPlaylist(playlist);
      startService(playlistIntent);
   }

   /** shows the progress indicator on the refresh item, or remembers to show it once the menu exists */
   private void showRefreshProgress() {
      // Example: called from onCreate before the menu exists, refreshItem is null and
      // refreshInProgress becomes true; onCreateOptionsMenu later calls back here, expands the
      // found item and sets the flag back to false.
      boolean startWhenReady;
      if (refreshItem!=null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startWhenReady=false;
      } else {
         startWhenReady=true;
      }
      refreshInProgress=startWhenReady;
   }

   void hideRefreshProgress() {
      if (refreshItem!=null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshInProgress=false;
   }

   /**
    * A value of -1 means the primary color is taken from the toolbar theme attribute; if that
    * attribute is missing, the previous primaryColor stays. The indicator color is the theme's
    * accent with primaryColor as fallback. SRC_IN makes each icon take the tint whatever the
    * drawable's own color.
    */
   private void applyThemeColors(int appBarColor) {
      if (appBarColor==-1) {
         int toolbarThemeRes = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
         if (toolbarThemeRes != 0) {
            appBarColor = ThemeAttrs.getDefaultColor(ThemeAttrs.getThemeById(this, toolbarThemeRes));
            primaryColor = appBarColor;
         }
      } else {
         primaryColor=appBarColor;
      }
      indicatorColor=primaryColor;
      int toolbarThemeRes = ThemeAttrs.resolveAttrId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
         indicatorColor= ThemeAttrs.getAccentColor(ThemeAttrs.getThemeById(this, toolbarThemeRes), primaryColor);
      }
      ImageView playButton=(ImageView)findViewById(R.id.play);
      if (playButton!=null) {
         playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton=(ImageView)findViewById(R.id.pause);
      if (pauseButton!=null) {
         pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle=(TextView)findViewById(R.id.track_title);
      if (trackTitle!=null) {
         trackTitle.setTextColor(primaryColor);
      }
      TextView trackPosition=(TextView)findViewById(R.id.time_current);
      if (trackPosition!=null) {
         trackPosition.setTextColor(primaryColor);
      }
      ImageView prevButton=(ImageView)findViewById(R.id.prev);
      if (prevButton!=null) {
         prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton=(ImageView)findViewById(R.id.next);
      if (nextButton!=null) {
         nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleButton=(ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleButton!=null) {
         shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatButton=(ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeText=(TextView)findViewById(R.id.time_total);
      if (totalTimeText!=null) {
         totalTimeText.setTextColor(primaryColor);
      }
   }

   /**
    * The shared test used by the receivers and the controls: true only when both a service and a
    * playlist exist and the service's playlist is the same playlist as ours.
    */
   private boolean isPlayingPlaylist() {
      return ((audioService!=null) && (playlist!=null)
         && (playlist.isSamePlaylist(audioService.getPlaylist())));
   }

   private boolean canWriteSettings() {
      // permission is needed from API 23 on
      return ((Build.VERSION.SDK_INT<23) ? true
         : Settings.System.canWrite(this));
   }

   private boolean hasTelephony() {
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
      TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm!=null) {
         if (tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
            return false;
         }
      }
      return true;
   }

   /** true if the cache service has the given file on disk */
   private boolean cacheFileExists(String fileName) {
      // Null or empty names return false without touching the file system; otherwise the cache
      // service turns the name into a full path.
      return ((cacheService!=null) && (fileName!=null) && (fileName.length()>0)
         && (new File(cacheService.getPath(fileName)).exists()));
   }

   /**
    * Saves the action and index, asks for confirmation, and then opens the system write-settings
    * screen for this package with request code 50; onActivityResult resumes with the saved values.
    * Declining or cancelling resets both to -1.
    */
   private void requestWriteSettingsPermission(final int type, final int id) {
      pendingRequestCode=type; // save the request code
      pendingTrackIndex=id; // save the track index
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.pelnevik.syekh.habaib.bossarponapp"));
                     startActivityForResult(intent,50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // reset the pending request code
                     pendingRequestCode=-1;
                     pendingTrackIndex=-1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode=-1;
               pendingTrackIndex=-1;
            }
         });
   }

   /**
    * Without storage permission it requests it, using the action type as request code, and shows a
    * rationale dialog first when the platform suggests one; onRequestPermissionsResult maps codes
    * 1 to 3 back to ringtone types. With permission it hands off to setRingtone and resets the
    * pending values.
    */
   private void saveAudioWithPermission(int requestType, int id) {
      pendingRequestCode=requestType; // save the request code
      pendingTrackIndex=id; // save the track index
      // check for WRITE_EXTERNAL_STORAGE permission
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // explain and request the permission
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio269095.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // reset the pending request code
                           pendingRequestCode=-1;
                           pendingTrackIndex=-1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // reset the pending request code
                     pendingRequestCode=-1;
                     pendingTrackIndex=-1;
                  }
               });
         } else {
            ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestType);
         }
      } else {
         // have permission
         switch (requestType) {
            case 1: {
               setRingtone(id, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setRingtone(id, RingtoneManager.TYPE_ALARM);
               break;
            }
            default: {
               break;
            }
         }
         // reset the pending request code
         pendingRequestCode=-1;
         pendingTrackIndex=-1;
      }
   }

   private void showConfirmDialog(String messageText, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
      // OK and Cancel share one listener, which tells them apart by its which argument; dismissing
      // the dialog goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok,confirmListener).setNegativeButton(android.R.string.cancel,confirmListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Example: the user grants storage for a notification request. Code 2 with a granted first
    * result calls setRingtone with the saved index and TYPE_NOTIFICATION. The pending values are
    * reset afterwards for every code, including codes passed on to the base class.
    */
   @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length>0
               && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length>0
               && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0
               && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // reset the pending request code
      pendingRequestCode=-1;
      pendingTrackIndex=-1;
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only code 50 from the write-settings screen is handled. On success saveAudioWithPermission
      // is entered again and then checks the storage permission.
      if (requestCode==50) {
         if (canWriteSettings()) {
            // check for a pending request
            if ((pendingRequestCode!=-1) && (pendingTrackIndex!=-1)) {
               saveAudioWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            // reset the pending request code
            pendingRequestCode=-1;
            pendingTrackIndex=-1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Checks run in this order: external storage mounted, playlist present, index valid, item not a
    * live stream, and telephony present for ringtones; each failure shows a toast and stops. On
    * success SetRingtoneService receives the item, the playlist folder and the type.
    */
   private void setRingtone(int menuItemIndex, int ringtoneType) {
      String state=Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem audioItem =(playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null);
            if (audioItem != null) {
               if (audioItem.source.isLive()) {
                  Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_ITEM",audioItem);
               intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
               intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Any value other than the three RingtoneManager constants throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int stringId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_ALARM: {
            stringId = R.string.alarm_sound;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            stringId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_RINGTONE: {
            stringId = R.string.ringtone;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return getString(stringId);
   }

   /**
    * Sets our current index, fetches the item through the adapter, and when both the item and a
    * service reference exist, makes the service adopt our playlist and sends PLAY with the index.
    * If the service is not bound, it binds with that same intent and leaves the control refresh to
    * onServiceConnected. Without a service reference nothing is sent.
    */
   private void playTrack(int listIndex) {
      if (playlist!=null) {
         playlist.setCurrentIndex(listIndex);
      }
      // get the track item
      PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter!=null ? (AudioItem)adapter.getItem(listIndex) : null);
      if (item!=null && audioService!=null) {
         audioService.setPlaylist(playlist);
         audioService.pendingTrack = 0; // always reset starting position
         audioService.setPendingPlay(false); // always reset auto-play
         Intent playIntent = new Intent(audioService.getPlayAction(), null, this,audioService.getClass());
         playIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TRACK_INDEX",listIndex);
         startService(playIntent);
         // Clearing the view reference makes updateMediaControls take the new title from the
         // service instead of keeping the old one.
         trackTitleView=null;
         if (!serviceBound) {
            bindRequested=true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // updateMediaControls() will be called from onServiceConnected(), when the service is bound
            return;
         }
         updateMediaControls();
      }
   }

   private void stopBlinking() {
      // The blink is stopped only when the current-time view exists, because the view is what has
      // to be made visible again.
      if (blinkHelper != null) {
         if (currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   private void setCurrentTime(String currentTimeText) {
      if (currentTimeView==null) {
         currentTimeView=(TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView!=null) {
         currentTimeView.setText(currentTimeText);
      }
   }

   private void setTotalTime(String totalTimeText) {
      if (totalTimeView==null) {
         totalTimeView=(TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView!=null) {
         totalTimeView.setText(totalTimeText);
      }
   }

   private void setTrackTitle(String newTitle) {
      // statusText is updated even when no title view exists, so it is still saved and still
      // checked by the receivers.
      statusText=newTitle;
      if (trackTitleView == null) {
         trackTitleView=(TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView!=null) {
         trackTitleView.setText(newTitle);
      }
   }

   /**
    * Clears the request fields at once and posts the dialog work to the handler. Metadata that is
    * not TrackInfo.empty() gives a title with the metadata description after a blank line, and a
    * block of online status, listener counts and bitrate. Otherwise only the item title is used
    * and the metadata field is empty. Artist, album and year are always blank for this path.
    */
   void showTrackInfo(final AudioItem refItem, final TrackInfo trackInfo) {
      infoTask=null; // reset the task
      pendingItem=null; // reset the pending item
      if (handler != null) {
         handler.post(new Runnable() {
            @Override public final void run() {
               removeDialog(3);
               // trackInfo is compared with TrackInfo.empty() by reference, not by content.
               if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) { // if we got stream metadata
                  String lineFeed=System.getProperty("line.separator");
                  trackInfoTitle= (trackInfo.getDescription().length() > 0
                     ? refItem.title + lineFeed + lineFeed + trackInfo.getDescription() : refItem.title);
                  StringBuilder infoBuffer = new StringBuilder();
                  infoBuffer.append(getString((trackInfo.online!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
                  infoBuffer.append(lineFeed);
                  infoBuffer.append(getString(R.string.metadata_current_listeners,
                     trackInfo.currentListeners, trackInfo.uniqueListeners));
                  infoBuffer.append(lineFeed);
                  infoBuffer.append(getString(R.string.metadata_peak_listeners,
                     trackInfo.peakListeners));
                  infoBuffer.append(lineFeed);
                  infoBuffer.append(getString(R.string.metadata_max_listeners,
                     trackInfo.maxListeners));
                  infoBuffer.append(lineFeed);
                  infoBuffer.append(getString(R.string.metadata_bitrate,
                     trackInfo.bitrate));
                  trackInfoShoutcast=infoBuffer.toString();
               } else {
                  trackInfoTitle=refItem.title;
                  trackInfoShoutcast="";
               }
               trackInfoArtist="";
               trackInfoAlbum="";
               trackInfoYear="";
               trackInfoDescription=refItem.description;
               trackInfoScrollY=0;
               showingTrackInfo=true;
               showDialog(2);
               hasNewHtml(refItem.uri);
            }
         });
      }
   }

   private boolean hasNewHtml(String url) {
      // Example: with lastBadHtml null, any non-null url returns true; a url equal to lastBadHtml
      // returns false, and a null url always returns false.
      return ((url!=null) && (!url.equals(lastBadHtml)));
   }

   private void showToast(String messageText) {
      // A single toast is reused, so a new message replaces the one on screen instead of queueing
      // behind it; empty or null text shows nothing.
      if ((messageText!=null) && (messageText.length()>0)) {
         if (toast == null) {
            toast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(messageText);
            toast.show();
         }
      }
   }

   /**
    * Hands a newly delivered playlist to the service while keeping the service's position. When
    * the contents differ but it is the same playlist, the service's index is kept if it still
    * points at the same track; otherwise the track is looked up by item and then by uri. A
    * different playlist with different contents returns before setPlaylist. The new list also
    * takes the service's player state.
    */
   private void attachPlaylistToService(Playlist newPlaylist) {
      if ((audioService!=null) && (newPlaylist!=null)) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist!=null) {
            Playlist.syncState();
            if (!servicePlaylist.isSameContent(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // keep the service's index when the new playlist holds its current track there
               int newIndex=servicePlaylist.getCurrentIndex();
               if ((newIndex==-1) || (!AudioItem.areSameTrack(newPlaylist.getItem(newIndex),audioService.getCurrentItem()))) {
                  AudioItem audioItem=audioService.getCurrentItem();
                  if (audioItem!=null) {
                     newIndex = newPlaylist.indexOf(audioItem);
                     if (newIndex == -1) {
                        newIndex = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  } else {
                     newIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(newIndex)) {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }
            newPlaylist.playerState=audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.pendingTrack = 0; // always reset starting position
      }
   }

   private static String getEventKey() {
      return "Audio".toLowerCase()+ "_event";
   }

   /**
    * Builds share text: the title, then artist, album and year in parentheses, joined by commas
    * for the non-empty ones, then the uri for remote items, all wrapped in listening_to. Without a
    * title the uri alone is used. Example: title "Song", artist "Band", year "Y", local item,
    * gives listening_to applied to "Song (Band, Y)".
    */
   private String formatTrackTitle(AudioItem audioItem) {
      String trackTitle="";
      if (audioItem!=null) {
         String title = audioItem.title;
         if ((title != null) && (title.length()>0)) {
            String artist=audioItem.artist;
            String album=audioItem.album;
            String year=audioItem.year;
            boolean info=(((artist!=null) && (artist.length()>0))
               || ((album!=null) && (album.length()>0))
               || ((year!=null) && (year.length()>0)));
            if (info) {
               trackTitle=title + " (";
               if ((artist!=null) && (artist.length()>0)) {
                  trackTitle=trackTitle+artist;
                  if ((album!=null) && (album.length()>0)) {
                     trackTitle=trackTitle+", "+album;
                  }
                  if ((year!=null) && (year.length()>0)) {
                     trackTitle=trackTitle+", "+year;
                  }
               } else {
                  if ((album!=null) && (album.length()>0)) {
                     trackTitle=trackTitle+album;
                     if ((year!=null) && (year.length()>0)) {
                        trackTitle=trackTitle+", "+year;
                     }
                  } else {
                     if ((year!=null) && (year.length()>0)) {
                        trackTitle=trackTitle+year;
                     }
                  }
               }
               trackTitle=trackTitle + ")";
            } else {
               trackTitle=title;
            }
            if (audioItem.isRemote()) {
               if (trackTitle.length()>0) {
                  trackTitle=trackTitle+" ";
               }
               trackTitle=trackTitle+audioItem.uri;
            }
         } else {
            String url=audioItem.uri;
            if ((url!=null) && (url.length()>0)) {
               trackTitle=audioItem.uri;
            }
         }
      }
      // A null item or one with no title and no uri still yields the listening_to string with an
      // empty argument.
      trackTitle=getString(R.string.listening_to,trackTitle);
      return trackTitle;
   }
}
