/*
 * Describes one playable track: text fields that default to empty strings, plus a Type saying
 * where the track comes from. It travels between components as a Parcelable. The helper methods
 * decide from the url and type alone whether the track can be shared, downloaded or read from
 * assets.
 */
package com.evretec.slapping.sounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the track_types arrays.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * This one instance is returned by every empty() call, so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String url = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    /** The one item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** An http or https url, which others can open too. */
    public boolean hasShareableUrl() {
        return URLUtil.isNetworkUrl(url);
    }

    /** A remote file that can be stored: a live stream has no end to store. */
    public boolean isDownloadable() {
        // Example: an https url of type REMOTE is downloadable; the same url as LIVE_STREAM is
        // not, and a plain asset name like clap.mp3 is not either.
        return hasShareableUrl() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The asset's path: the url inside the playlist's folder, when it has one. */
    String assetPath(final String folder) {
        // Example: folder sounds and url clap.mp3 give sounds/clap.mp3; a null or empty folder
        // gives clap.mp3 unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /** Both null, or equal items. */
    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** The url without its ?query and #fragment. */
    public static String stripQuery(final String url) {
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        // Whichever of ? and # comes first ends the url; for example, a/b.mp3#x?y gives a/b.mp3.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        // Only the url is hashed; equal items always have equal urls, so the hash agrees with
        // equals.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The order of these writes must match the reads in CREATOR, and the type is written by
        // name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // A type name that is not in the enum throws IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
