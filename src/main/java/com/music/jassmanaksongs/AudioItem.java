package com.music.jassmanaksongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * One track of a playlist: a path inside assets/ or an http(s) address.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        FILE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        // Values of the track_types array: "live" is a live stream, anything else a file
        public static Type fromTrackType(String s)
        {
            // For example, " LIVE " gives LIVE_STREAM, while null, "" or "mp3" give FILE.
            return s != null && "live".equalsIgnoreCase(s.trim()) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * This matches a leading scheme such as "http:" or "content:": a letter, then letters, digits,
     * '+', '.' or '-', then a colon. "songs/a.mp3" has no scheme, so it counts as an asset.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:.*");
    /**
     * This is the one instance returned by empty(). Its uri is null, so isAsset and isRemote both
     * return false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE. The Parcel creator relies on this and sets the real type
        // afterwards.
        this.type = type != null ? type : Type.FILE;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String uri)
    {
        if (uri == null)
        {
            return "";
        }

        String result = uri.trim();
        // Only one trailing slash is removed, so "a//" becomes "a/".
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    public boolean isAsset()
    {
        return uri != null && uri.length() > 0 && !SCHEME.matcher(uri).matches();
    }

    public boolean isRemote()
    {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isDownloadable()
    {
        return isRemote();
    }

    public boolean hasShareableUri()
    {
        return isRemote();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof AudioItem))
        {
            return false;
        }

        AudioItem other = (AudioItem)o;
        // All seven fields take part, so two items with the same uri but different titles are
        // unequal here even though isSame treats them as the same track.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
            && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        // The hash covers the same fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels by its name and is read back with valueOf, so the read order in
        // createFromParcel must match this write order exactly.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The first three reads fill uri, title and description in that order. The type is
            // passed as null here and then replaced once the remaining fields have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
