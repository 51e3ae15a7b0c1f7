/*
 * Plays a playlist through one MediaPlayer at a time and keeps the screens informed through local
 * broadcasts. Commands arrive in two ways: as service intents in onStartCommand (from the screens
 * or the notification buttons), or as direct calls through LocalBinder. Both paths end in play or
 * startTrack, which releases the old player, builds a new one and prepares it asynchronously.
 * onPrepared starts playback, onCompletion advances the playlist, and onError and fail stop it.
 * setState is the one place that records the state, copies it into the playlist, broadcasts it and
 * moves the service in and out of the foreground.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist in the background with MediaPlayer: asset files, files on the device and http
 * URLs. The screens bind to it (LocalBinder), hand it their playlist, start it with the play,
 * pause, stop, previous and next actions, and follow it through local broadcasts: the state, the
 * position after a seek, the now-playing text, track changes and errors. At a track's end it goes
 * on by the playlist's repeat mode. While playing it is in the foreground with a notification
 * whose buttons send the same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState broadcasts these states by name. Preparing lasts from startTrack until onPrepared
     * or an error.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Every action, extra and broadcast name starts with this prefix, so none of them clash with
     * other apps' intents.
     */
    private static final String PREFIX = "com.pelnevik.syekh.habaib.bossarponapp.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    /**
     * There is one notification id, so each Playing or Paused notification replaces the one before
     * it.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' calls reach. */
    private static AudioService running;

    /** The track a pending play starts at. */
    public int pendingTrack;
    /** Play pendingTrack once the playlist manager has loaded or expanded this playlist. */
    private boolean pendingPlay;

    /**
     * playPending uses this main-thread handler to move work off the playlist managers' worker
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null until the first startTrack and after every release, so code that touches it checks the
     * state first.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so playPending only reaches a live instance.
        running = this;
        // Notification channels exist only from API 26 on, and IMPORTANCE_LOW posts the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the native player so it does not outlive the service.
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, and the binder holds the service only weakly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, so the action is read with a null check.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play treats as the current track, or else the first.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing) {
            // Pause is only honoured while Playing, so the player is non-null here; in Preparing
            // or Stopped the command is ignored.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // previous wraps, for example from index 0 of five tracks to index 4, and the track
            // always restarts from the beginning.
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // A MANUAL advance wraps from the last track to the first whatever the repeat mode.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY the system does not recreate the service by itself after the
        // process is killed.
        return START_NOT_STICKY;
    }

    /** Plays the track (without one, the current or else the first), or goes on with it when paused. */
    private void play(int index) {
        // Without a playlist or without tracks there is nothing to play, and the call does
        // nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; with no current track (-1)
            // it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Playback resumes only when the requested track is the one already loaded; asking for a
        // different track while paused starts it afresh.
        if (state == PlaybackState.Paused && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // An invalid index ends playback. For example, onCompletion on the last track with repeat
        // OFF advances to -1, lands here and stops the service.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released before a new one is made, so at most one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // currentItem is kept apart from the playlist so play can tell whether the paused track is
        // the requested one.
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player holds a partial wake lock while it plays, so the CPU keeps running with the
        // screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // The listeners are set before preparing, so onPrepared and onError cannot be missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Receivers see the Preparing state first, then TRACK_CHANGED, then the new track's
        // now-playing text.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            // Asset names are resolved under the playlist's folder: folder "audio" with uri
            // "a.mp3" opens "audio/a.mp3". A null or empty folder uses the uri as it is.
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The descriptor may be closed once setDataSource has returned.
                asset.close();
            } else {
                // Device paths and http URLs go to the player directly.
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened or a source that cannot be set reports an error,
            // instead of leaving the state at Preparing.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Uses the player passed in, which is the one just prepared.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK the index stays the same and the track plays again. With OFF on the last
        // track the index becomes -1, and startTrack stops.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        startTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current track cannot be played: stops, then tells the screens why. */
    private void fail() {
        // Unlike stop, this does not call stopSelf, so the service and its playlist stay available
        // for another try.
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is not cleared, so the message names the track that failed.
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // This ends a started service; a bound service lives on until its clients unbind.
        stopSelf();
    }

    private void releasePlayer() {
        // With no player this does nothing, so repeated calls do no harm.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copies the state into the playlist object, which getPlaylist hands out to others.
            playlist.playerState = newState;
        }
        // Screens receive the state as the enum's name, for example "Playing".
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        if (newState == PlaybackState.Playing) {
            // Playing is the only state that holds the foreground, and its notification is
            // ongoing.
            startForeground(NOTIFICATION_ID, buildNotification(true));
        } else if (newState == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification, then reposts it with a play button
            // and without the ongoing flag, so the user can dismiss it.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(false));
        } else if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification as well. Preparing changes neither, so the earlier
            // notification stays.
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries this category, so a receiving IntentFilter must list
        // CATEGORY_DEFAULT to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private Notification buildNotification(boolean playing) {
        // The buttons, in order, are previous, play or pause depending on the argument, next and
        // stop. Each sends its action back to onStartCommand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setOngoing(playing)
                .addAction(R.drawable.ic_skip_previous_black_24dp, getString(R.string.audio_action_previous), action(ACTION_PREVIOUS))
                .addAction(playing ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        action(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(R.drawable.ic_skip_next_black_24dp, getString(R.string.audio_action_next), action(ACTION_NEXT))
                .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.audio_action_stop), action(ACTION_STOP));
        if (playlist != null && playlist.id != null) {
            // The playlist's id names the screen that owns it
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Set only when the playlist has an id; tapping the notification then opens that class
            // with the fromNotification extra.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }

    private PendingIntent action(String action) {
        // All actions share request code 0 and no flags; their PendingIntents stay separate
        // because their action strings differ.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    /** The manager has loaded a playlist; called on its worker thread. */
    public static void onPlaylistLoaded(Playlist loaded) {
        playPending(loaded);
    }

    /** The manager has expanded a playlist; called on its worker thread. */
    public static void onPlaylistExpanded(Playlist expanded) {
        playPending(expanded);
    }

    private static void playPending(final Playlist ready) {
        // The field is read once into a local, so onDestroy clearing it cannot turn it null
        // between the check and the post.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. It starts a track only when a play is pending and
                    // the ready playlist has the same id as the service's, then clears the flag so
                    // the start happens once.
                    if (service.pendingPlay && service.playlist != null && service.playlist.isSamePlaylist(ready)) {
                        service.pendingPlay = false;
                        // pendingTrack is passed as it is; an invalid index stops the service.
                        service.startTrack(service.pendingTrack);
                    }
                }
            });
        }
    }

    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; the next startTrack uses the new one.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URI when it has none), or "" when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The position in the current track in ms, or -1 when no track is loaded. */
    public int getPosition() {
        // Checks isPrepared first, so a null or still-preparing player is never asked for its
        // position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in ms, or -1 when no track is loaded or it has none. */
    public int getDuration() {
        // MediaPlayer gives -1 when no length is available, as with some streams.
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Broadcasts the requested position, not the one the player ends up at.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the change is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens use these getters to build their own service intents with the same action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
