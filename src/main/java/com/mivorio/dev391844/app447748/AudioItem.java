package com.mivorio.dev391844.app447748;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are built by Playlist from a row of the four parallel resource
 * arrays (files, titles, descriptions, types), from a podcast feed's items, or from a saved
 * playlist file.
 */
public class AudioItem implements Parcelable {

    /**
     * What a row of a playlist's {@code *_track_files} array is. The matching entry of the
     * {@code *_track_types} array holds one of these tokens:
     * <ul>
     * <li>{@code asset}: a file bundled in the assets, named relative to the playlist folder;</li>
     * <li>{@code remote}: an audio file at an http(s) URL; it can be cached;</li>
     * <li>{@code stream}: a live stream at an http(s) URL; never cached, no duration;</li>
     * <li>{@code podcast}: the URL of a podcast's RSS feed. A playlist with such a row is
     * expandable: the feed is fetched and each of its items with an enclosure becomes a
     * {@code remote} track.</li>
     * </ul>
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream"),
        PODCAST_FEED("podcast");

        public final String token;

        Type(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track-types entry names; an unknown token is a resource error. */
        public static Type fromToken(String token) {
            String t = token == null ? "" : token.trim();
            for (Type type : values()) {
                if (type.token.equalsIgnoreCase(t)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type \"" + token + "\"");
        }
    }

    /** An asset path (relative to the playlist folder) or a URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A blank item that stands for "no current item"; it is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /** Null-safe {@link #isSameAs}; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a == b || a.isSameAs(b);
    }

    /** The same track: both have the same URI. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A network item, whose URI belongs in the share text. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** A remote file that the cache service can download. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
