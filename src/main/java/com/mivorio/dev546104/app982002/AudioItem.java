/*
 * Holds one track's metadata, its uri and its Source, and is handed between components as a
 * Parcelable. A track's identity is its uri alone: areSame and isSameTrack compare uris, while
 * source decides whether a track counts as remote (REMOTE or LIVE) or cacheable (REMOTE only).
 * writeToParcel and CREATOR must keep the same field order, and a null source travels as a null
 * string.
 */
package com.mivorio.dev546104.app982002;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		ASSET, FILE, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * One shared instance with a null uri, so isSameTrack on it is false for every item, itself
	 * included.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title, artist, album, year, description;
	/** Asset file name, file path or URL; the cache key. */
	public String uri;
	public Source source;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True for the same reference, both null included, or for equal non-null uris; two distinct
	 * items with null uris never match.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public boolean isRemote() {
		return source == Source.REMOTE || source == Source.LIVE;
	}

	/**
	 * LIVE counts as remote but is never cached.
	 */
	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(source == null ? null : source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			final String source = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a Source constant.
			item.source = source == null ? null : Source.valueOf(source);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
