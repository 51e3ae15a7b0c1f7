/*
 * Holds an ordered track list and a current index that is -1 or a valid position, plus repeat and
 * shuffle modes that decide how advance and previous move. PlaylistExpander builds a playlist from
 * parallel resource arrays and reads M3U lists over HTTP. PlaylistLoader writes the playlist to,
 * and reads it from, a JSON file with a timestamp in the app's private storage. Both nested
 * classes keep a volatile state that another thread can read or set while a run is in progress.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a repeat and a shuffle mode. The screens build it from
 * their resource arrays (PlaylistExpander), their playlist managers keep it in a file
 * (PlaylistLoader), and AudioService plays it.
 */
public class Playlist {

    /**
     * Log tag for M3U lists that cannot be read.
     */
    private static final String TAG = "Playlist";

    /** The track type whose file is an M3U list at an http URL, expanded into the tracks it names. */
    private static final String TYPE_M3U = "m3u";

    /**
     * ONE_TRACK and OFF matter only when a track ends; a manual next ignores them.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE takes effect only when PlaylistExpander.build shuffles the tracks once; advance
     * always moves in list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only PlaylistExpander carries this, and build does not copy it.
     */
    public enum PlaylistKind { AUTOMATIC }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /** Tells playlists apart: the class name of the screen that owns it. */
    public String id;
    /** The key the owner keeps the playlist under: the storageKey of the expander that built it. */
    public String title;
    public String description;
    public String category;
    public String author;
    public String version;
    /** The assets folder the asset tracks are named relative to; none when null or empty. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService.setState. It is not saved to JSON, so a loaded playlist starts as
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Indices, matches and the JSON all follow this order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; otherwise it is an index into items.
     */
    private int currentIndex = -1;

    /** Nothing to do: a playlist keeps no state outside its own fields. */
    public static void syncState() {
    }

    /** Whether the resource arrays name a track that is expanded into others (see PlaylistExpander). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop stops at the shorter array, so extra entries in either one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Only M3U entries with a non-empty file count. For example, types {"url","m3u"} with
            // files {"a",""} gives false.
            if (TYPE_M3U.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any invalid index, for example 7 in a five-track list, clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        // Null when there is no current track.
        return getItem(currentIndex);
    }

    /** Whether the track at the index is the current one, the one the player is on. */
    public boolean canPlayItem(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with AudioItem.isSameTrack and the first match wins, so
            // duplicates give the lowest index.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the URI; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same owner, whatever tracks each copy holds. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean matches(Playlist other) {
        // Sizes are compared first, so the loop below never runs past the end of other.items.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    public boolean isSameContent(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && matches((Playlist) other)
                && ((Playlist) other).currentIndex == currentIndex;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Collections.shuffle uses its own random source, so each call gives a new order.
        Collections.shuffle(items);
        // Finds the current track again with List.indexOf; with no current track the index stays
        // -1.
        currentIndex = items.indexOf(current);
    }

    /** Moves to the track before the current one; from the first (or none) to the last. */
    public void previous() {
        // With five tracks, 3 goes to 2, 0 goes to 4 and -1 goes to 4. An empty list gives -1.
        currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
    }

    /**
     * Moves to the next track. A track that ended is played again when repeating one track, and
     * the last one ends the list (no current track) unless repeating all tracks; the user's next
     * goes from the last track to the first.
     */
    public void advance(AdvanceReason reason) {
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        // An empty list keeps its index. With ONE_TRACK an ended track keeps its index, unless
        // there was none; then the index moves on to 0.
        if (items.isEmpty() || (ended && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // From -1 this moves to the first track.
        currentIndex++;
        if (currentIndex == items.size()) {
            // With three tracks at index 2: a track that ended with OFF gives -1; one that ended
            // with ALL_TRACKS, or a manual next, gives 0.
            currentIndex = (ended && repeatMode == RepeatMode.OFF) ? -1 : 0;
        }
    }

    /**
     * playerState is left out. JSONObject.put drops null fields, and fromJson reads them back as
     * null.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("category", category).put("author", author).put("version", version)
                .put("folder", folder).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex)
                .put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // A key that put dropped as null comes back as null, not as the string "null".
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.version = json.optString("version", null);
        playlist.folder = json.optString("folder", null);
        // The mode strings must be exact enum names; an unknown name throws
        // IllegalArgumentException from valueOf.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // Set after the tracks are added, so the index is checked against them; a stored index
        // past the end becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from track arrays: each track's file, title, description and type
     * ("asset", "file", "url", "stream", or "m3u" for an M3U list at an http URL, which expand()
     * replaces by the tracks it names). Expanding reads over the network, so the playlist managers
     * run it on their worker thread, where it can be cancelled.
     */
    public static class PlaylistExpander {
        /**
         * expand moves the state from PENDING to RUNNING and then to DONE; cancel can set
         * CANCELLED at any point.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The key the owner keeps the playlist under; build() makes it the playlist's title. */
        public String storageKey;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String description;
        public String category;
        public String author;
        public String version;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the loops in expand and addM3u.
         */
        private volatile State state = State.PENDING;

        /** An expander for a screen; the screen sets its key, id and modes. */
        public PlaylistExpander(Context context) {
        }

        /** An expander rebuilding the playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            // The title goes into storageKey, which build copies back as the playlist's title.
            this.storageKey = title;
        }

        /** Adds the tracks of the resource arrays. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are parallel: entry i of each describes the same track, and each
            // must be at least as long as the files array.
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the tracks, reading each M3U list for the tracks it names; one that cannot be read adds none. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // The state is checked again before each track, so a cancel stops between tracks and
            // keeps the tracks added so far.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                if (TYPE_M3U.equals(types[i])) {
                    try {
                        // Titles come from the list itself, and the array's description is given
                        // to every track the list names.
                        addM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // A list that fails is logged and skipped, and the remaining tracks are
                        // still added.
                        Log.w(TAG, "Cannot read " + files[i], e);
                    }
                } else {
                    // Each entry that is not M3U becomes one track with its title and description
                    // from the arrays.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i])));
                }
            }
            // A cancel during the run leaves CANCELLED in place instead of DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** Adds each entry of the list: an http URL, a file path, or else an asset name. */
        private void addM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 10 seconds, so an unresponsive host makes the list fail instead of
            // holding the worker.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Always read as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = "";
                // A cancel is checked before each line, so reading stops early.
                for (String line; (line = reader.readLine()) != null && state == State.RUNNING; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For example, "#EXTINF:215,Artist - Song" gives "Artist - Song"; the
                        // title applies to the next entry only.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Source source = line.startsWith("http") ? AudioItem.Source.REMOTE
                                : line.startsWith("/") ? AudioItem.Source.FILE : AudioItem.Source.ASSET;
                        // Without a preceding #EXTINF title, the entry's own text becomes the
                        // title.
                        items.add(new AudioItem(line, title.length() > 0 ? title : line, description, source));
                        title = "";
                    }
                }
            } finally {
                // Runs even when reading throws, so the connection is released.
                connection.disconnect();
            }
        }

        public Playlist build() {
            // Each call builds a new playlist whose current index starts at -1.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = storageKey;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into the playlist's own list, so later expand calls on this
            // expander do not change playlists already built.
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // There is no current track yet, so shuffling leaves the index at -1.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // expand's loops see this at their next check; an expander that has finished can also
            // be marked cancelled.
            state = State.CANCELLED;
        }
    }

    /**
     * Keeps a playlist in a JSON file in the app's storage, with the time it was taken. The
     * playlist managers load and save through it on their worker thread; a cancel sets its state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a write from another thread is seen at once.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was taken, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /** A loader for reading a file. */
        public PlaylistLoader() {
        }

        /** A loader for saving the playlist as it is now. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // Stamped when the loader is built, not at save time, so the file records when this
            // copy was taken.
            this.timestamp = System.currentTimeMillis();
        }

        /** Reads the playlist and its timestamp; a file that is not a saved playlist leaves the loader failed. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // If the file does not exist, FileNotFoundException (an IOException) reaches the
            // caller.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                // Malformed JSON or missing keys set FAILED without throwing; for a fresh loader
                // the playlist then stays null.
                state = LoaderState.FAILED;
            } finally {
                // Closed even when parsing fails.
                in.close();
            }
            // Only a run that has not failed or been cancelled in the meantime becomes DONE.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by load, or null when there is none. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file with that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // The file holds {"timestamp": ..., "playlist": {...}}, the shape load reads back.
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Unlike load, a JSON failure here is marked FAILED and then rethrown as an
                // IOException.
                throw new IOException(e);
            } finally {
                out.close();
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
