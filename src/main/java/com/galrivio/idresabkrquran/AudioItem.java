/*
 * Parcelable record of one playlist track: its type, address and display text, plus tag fields
 * filled in later. The predicates classify the address by its prefix, and isSameItem and areSame
 * compare tracks by type and address only. writeToParcel and CREATOR must keep the same field
 * order.
 */
package com.galrivio.idresabkrquran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a podcast episode.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the resource arrays ("asset", "remote", "live", "podcast").
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PODCAST;

        /** A feed whose items become the tracks when the playlist is expanded. */
        public boolean isFeed() {
            return this == PODCAST;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type named in a track types array; an unknown name is a remote file. */
        public static TrackType fromName(String name) {
            // The name is trimmed and compared ignoring case, so " Live " gives LIVE; null and
            // unknown names such as "video" fall back to REMOTE.
            if (name != null) {
                for (TrackType type : values())
                    if (type.name().equalsIgnoreCase(name.trim())) return type;
            }
            return REMOTE;
        }
    }

    /**
     * The single item that empty() returns; its fields are public and mutable, so a change made
     * through one caller is seen by all.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE, "", "", "");

    public TrackType type;
    public String uri;
    public String title;
    public String description;
    /**
     * The tag fields start as empty strings rather than null, and durationSeconds starts at 0.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String author = "";
    public String pubDate = "";
    public int durationSeconds;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return uri != null && uri.length() > 0;
    }

    /** An asset that ships with the app. */
    public boolean isLocal() {
        return type == TrackType.ASSET;
    }

    /** A track whose address is already a file on this device (a path or a file: address). */
    public boolean isCached() {
        // Only a leading "/" or "file:" counts, so "/sdcard/a.mp3" is cached while a "content:"
        // address is not.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A remote file (not a live stream) that can be downloaded to the cache. */
    public boolean isDownloadable() {
        // The prefix check is case-sensitive, and only the LIVE type is excluded, so a podcast
        // item with an http address also qualifies.
        return !type.isLiveStream() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items are the same track when they have the same type and address.
     */
    public boolean isSameItem(AudioItem other) {
        // Titles and tags are ignored; an item with a null address is never the same as any item,
        // not even itself.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // The identity test comes first, so areSame(x, x) is true even when x has a null address,
        // and areSame(null, null) is true; a null first item with a non-null second gives false.
        return first == second || (first != null && first.isSameItem(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly, since a Parcel
        // carries no field names.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so type, uri, title and description are read
            // in the order they were written; the type string came from name(), so valueOf finds
            // it.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
