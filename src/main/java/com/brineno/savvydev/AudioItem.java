/*
 * Holds one playlist track and carries it between components as a Parcelable. The Type enum says
 * where the audio comes from. Every is* query works from the type alone, so a change to what a
 * type may do is made only in those methods. isSameAs compares values, because a reloaded playlist
 * holds new objects for the same tracks. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order.
 */
package com.brineno.savvydev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type says where the audio comes from, and the is* rules below are
 * all worked out from that type.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track's audio comes from. The track-type resource arrays and the saved JSON hold
	 * these names (case is ignored when reading them).
	 */
	public enum Type
	{
		/** A file in the app's assets, under the playlist's audio folder. */
		ASSET,
		/** A file on the device, named by its path. */
		LOCAL_FILE,
		/** An audio file at an http(s) address, which can be streamed or downloaded. */
		REMOTE_FILE,
		/** A live stream (a radio station) at an http(s) address: it can only be streamed. */
		LIVE_STREAM,
		/** An RSS podcast feed: PlaylistBuilder replaces it by the feed's episodes. */
		PODCAST_FEED;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		public boolean isPodcastFeed()
		{
			return this == PODCAST_FEED;
		}

		/**
		 * Reads a type name from a resource array or a saved file, e.g. "asset" or "LIVE_STREAM".
		 * An unknown name throws IllegalArgumentException, like valueOf.
		 */
		public static Type fromName(String name)
		{
			// Locale.US keeps the upper-casing independent of the device language; a Turkish
			// locale, for example, would turn the i of "live_stream" into a dotted capital that
			// matches no constant. A null name throws NullPointerException at trim.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * isLiveStream and writeToParcel call methods on it, so it must not be null.
	 */
	public Type type;
	/** The asset name, file path or http(s) address of the audio. */
	public String uri;
	/** The last part of the uri, shown as the track's file name. */
	public String fileName;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** The RSS pubDate as the feed wrote it; DateParser reads it. */
	public String pubDate;
	/** Length in seconds, or 0 when unknown. */
	public int duration;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		// fileName is worked out once here; assigning uri later does not update it.
		this.fileName = fileNameOf(uri);
		this.title = title;
		this.description = description;
	}

	private AudioItem(Parcel in)
	{
		// valueOf is used rather than fromName because writeToParcel always stores the exact
		// name().
		type = Type.valueOf(in.readString());
		uri = in.readString();
		fileName = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		pubDate = in.readString();
		duration = in.readInt();
	}

	/**
	 * An item that stands for no track: its uri is empty, so isSameAs is false for every real
	 * track.
	 */
	public static AudioItem empty()
	{
		return new AudioItem(Type.ASSET, "", "", "");
	}

	private static String fileNameOf(String uri)
	{
		if (uri == null)
		{
			return null;
		}

		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * The same track: same type, uri and title. A reloaded playlist holds new objects, so this
	 * compares values, not references.
	 */
	public boolean isSameAs(AudioItem other)
	{
		// Description, artist and the other fields are not compared, so an edited description
		// still counts as the same track.
		return other != null
			&& type == other.type
			&& equal(uri, other.uri)
			&& equal(title, other.title);
	}

	/**
	 * isSameAs for two items that may be null; two nulls count as the same.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	public boolean isLiveStream()
	{
		return type.isLiveStream();
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isLocalFile()
	{
		return type == Type.LOCAL_FILE;
	}

	/**
	 * Reached over the network: a remote file or a live stream.
	 */
	public boolean isRemote()
	{
		return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
	}

	/**
	 * Can only be played while it streams, never downloaded first.
	 */
	public boolean isStreamOnly()
	{
		return type == Type.LIVE_STREAM;
	}

	/**
	 * Can be downloaded into the audio cache: a remote file that is not stream-only.
	 */
	public boolean isCacheable()
	{
		// Of the five types only REMOTE_FILE passes, since LIVE_STREAM is remote but stream-only.
		return isRemote() && !isStreamOnly();
	}

	/**
	 * The uri means something to someone else (an http(s) address), so a share may include it.
	 * Asset names and local paths do not.
	 */
	public boolean hasShareableUri()
	{
		return isRemote();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// These writes must stay in step with the reads in the Parcel constructor. The type goes
		// out as its name so that valueOf can rebuild it.
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(fileName);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(pubDate);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
