/*
 * A track value passed between components as a Parcelable. For playback, two items are the same
 * track by source type and uri only, through isSameTrack, and the shared EMPTY instance never
 * matches anything.
 */
package com.mivorio.dev794332.app950418;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri, with its source type) and what it is (title,
 * description and the artist, album and year tags).
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the track-type strings of the page arrays are these names in lower case. */
    public enum SourceType {
        /** A file bundled in the app's assets under the playlist folder. */
        ASSET,
        /** A remote audio file (http URL), cacheable. */
        FILE,
        /** A live stream (http URL). */
        LIVE,
        /** A remote M3U list (http URL); the expander replaces it by its entries as FILE tracks. */
        M3U;

        boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type of a track-type string: asset, file, live or m3u. */
        static SourceType of(String type) {
            // Locale.ROOT keeps the upper-casing independent of the device language, so "live"
            // always gives LIVE. A string that names no constant makes valueOf throw
            // IllegalArgumentException.
            return valueOf(type.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The uri is empty and the type is ASSET. isSameTrack excludes this instance by identity, so
     * another item built with the same values still compares normally.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    String uri;
    String title;
    String description;
    /**
     * The constructor leaves artist, album and year null; they are set separately.
     */
    String artist;
    String album;
    String year;
    SourceType sourceType;

    AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /** The shared "no item", which is the same track as none. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /** A remote file that can be downloaded to the cache. */
    boolean isCacheable() {
        return sourceType == SourceType.FILE;
    }

    /** A remote uri, worth adding to share text. */
    boolean hasShareableUri() {
        return sourceType == SourceType.FILE || sourceType == SourceType.LIVE;
    }

    /** The same uri and source type; never true for null or empty(). */
    boolean isSameTrack(AudioItem other) {
        // Title and description play no part. Example: two FILE items with the same url but
        // different titles are the same track, while a FILE and a LIVE item with one url are not.
        return other != null && this != EMPTY && other != EMPTY
                && sourceType == other.sourceType && uri.equals(other.uri);
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR, field by field. The type is
        // written by name and read back with valueOf.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(sourceType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // sourceType is passed as null and set after the tags, because the parcel holds it
            // last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
