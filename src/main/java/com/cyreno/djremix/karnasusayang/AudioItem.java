/*
 * A Parcelable track record: title, URI, description, tags and a TrackType, written to a Parcel
 * field by field and read back in the same order. The type decides how a track is handled, through
 * isAsset, isCacheable and matches.
 */
package com.cyreno.djremix.karnasusayang;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. The URI is also its key in the download cache. */
public class AudioItem implements Parcelable {

	/** Where a track comes from, as the track-types arrays name it. */
	public enum TrackType {
		ASSET("asset"),
		REMOTE("remote"),
		LIVE("live"),
		PLAYLIST("playlist");

		final String key;

		TrackType(String key) {
			this.key = key;
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** The type an array entry names; an unknown name is a remote file. */
		public static TrackType of(String key) {
			for (TrackType type : values()) {
				if (type.key.equalsIgnoreCase(key)) {
					return type;
				}
			}
			return REMOTE;
		}
	}

	/**
	 * empty() returns this one shared instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String title, String uri, String description, TrackType type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isWebLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Only remote files are downloaded; assets are local and live streams never end. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE && isWebLink();
	}

	public boolean matches(AudioItem other) {
		// Compares URI and type only; title and tags are ignored, and an item with a null URI
		// matches nothing, not even itself.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by name() and read back through valueOf, so it must not be null when
		// written.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
