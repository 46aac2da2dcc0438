/*
 * Parcelable track record built around a source kind and a URI. The source and URI drive isAsset,
 * isRemote and isDownloadable, and areSame compares by those two alone. writeToParcel writes the
 * seven fields in a fixed order, and CREATOR reads them back in the same order.
 */
package com.brirenex.laguikon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /** Kind of track; its token is the lowercase name used in the res arrays Audio5425NN_track_types. */
    public enum Source {
        ASSET, FILE, URL, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        public String token() {
            return name().toLowerCase(Locale.US);
        }

        public static Source fromToken(String token) {
            // Case and surrounding spaces don't matter: " Podcast " gives PODCAST. An unknown
            // token throws IllegalArgumentException, and null throws NullPointerException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * The constructor does not set album, artist and year, so they stay null until assigned.
     */
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        // Its string fields are empty rather than null, and its source is FILE.
        return new AudioItem("", "", "", Source.FILE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the uri is a web address (a remote file or a live stream). */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote file that can be downloaded to the offline cache. */
    public boolean isDownloadable() {
        // LIVE and PODCAST items over http are remote but never downloadable.
        return source == Source.URL && isRemote();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Titles and other text are ignored. Two items with null URIs and the same source count as
        // the same, and a null item never matches.
        return a != null && b != null && a.source == b.source && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // source must be non-null here, because name() is called on it.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads must follow writeToParcel's order. source is passed as null
            // here and read last, matching the order it was written in.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
