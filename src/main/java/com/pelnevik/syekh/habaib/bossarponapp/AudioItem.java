/*
 * Holds one track's identity and labels and moves it between forms. Source.of maps a
 * resource-array type word to a Source. toJson and fromJson carry uri, the labels and the source
 * through JSON. writeToParcel and CREATOR carry the same fields through a Parcel in one fixed
 * order. Tracks are compared by uri alone.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist: where it is played from and what it is called. */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        /** A file in the app's assets, named relative to the playlist's folder. */
        ASSET,
        /** A file on the device, named by its path. */
        FILE,
        /** A file at an http URL; it can be downloaded. */
        REMOTE,
        /** A live stream at an http URL. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source a track type of the resource arrays names ("asset", "file", "url", "stream"). */
        static Source of(String type) {
            // Matching is on the literal, so null is handled; any word other than "stream", "url"
            // or "file", such as "asset" or "mp3", gives ASSET.
            if ("stream".equals(type)) {
                return LIVE;
            }
            if ("url".equals(type)) {
                return REMOTE;
            }
            return "file".equals(type) ? FILE : ASSET;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source = Source.ASSET;

    /**
     * artist, album and year keep their empty defaults; fromJson and CREATOR set them afterwards.
     */
    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item standing for no track: it is the same track as none of a playlist's. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and other fields are ignored, so two items with the same uri are the same track;
        // a null other gives false.
        return other != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null and one item do not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A file at a URL, which the cache can keep. */
    public boolean isDownloadable() {
        // LIVE counts as remote but not as downloadable, since only REMOTE passes here.
        return source == Source.REMOTE;
    }

    /** Played from a URL, which is worth sharing along with the title. */
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("source", source.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri and source are required: getString throws JSONException when either is missing,
        // while optString gives an empty string for missing labels. An unknown source name makes
        // Source.valueOf throw IllegalArgumentException instead.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"),
                json.optString("description"), Source.valueOf(json.getString("source")));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel exactly: uri, title, description, artist,
        // album, year, then the source's name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they receive uri, title and
            // description in order; ASSET is replaced once the source name, written last, is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The track's genre, where its source gives one. */
    public String genre = "";
}
