/*
 * Holds one playlist entry's source type, uri and feed metadata as final fields. The is-methods
 * classify it by type or by uri prefix. Identity as a playlist item rests on the uri alone, while
 * equals compares every field. Parcelling writes the fields in a fixed order that CREATOR reads
 * back in that same order.
 */
package com.renrodor.podcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an episode, a stream or a bundled sound.
 */
public class AudioItem implements Parcelable {
	/**
	 * A shared instance with every string empty; its empty uri makes isRemote and isLocalFile
	 * false, so empty() never looks like a playable source.
	 */
	private static final AudioItem EMPTY = new AudioItem(Type.REMOTE, "", "", "", "", 0, "", "");

	/** Where the audio comes from; the names are the entries of the track types arrays. */
	public enum Type {
		REMOTE,
		LIVE_STREAM,
		PODCAST_FEED,
		FILE,
		ASSET,
		RESOURCE;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public final Type type;
	public final String uri;
	public final String title;
	public final String description;
	/** Publication date as given by the feed, e.g. "Tue, 01 Dec 2026 10:00:00 GMT". */
	public final String date;
	/** Length in seconds, 0 when unknown. */
	public final int duration;
	public final String author;
	public final String album;

	public AudioItem(Type type, String uri, String title, String description, String date, int duration,
			String author, String album) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.duration = duration;
		this.author = author;
		this.album = album;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		// Goes by the uri's scheme, not by type: a REMOTE item whose uri is "file:/a.mp3" is
		// local, not remote.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		return type == Type.FILE || (uri != null && (uri.startsWith("/") || uri.startsWith("file:")));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isResource() {
		return type == Type.RESOURCE;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	/** Two items are the same item when they play the same uri. */
	public boolean isSameItem(AudioItem other) {
		// Title, date and the other fields don't count here, so one episode with edited metadata
		// is still the same item.
		return other != null && ObjectUtils.equal(uri, other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null first argument gives false.
		return a != null && a.isSameItem(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return type == other.type && duration == other.duration && ObjectUtils.equal(uri, other.uri)
				&& ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(date, other.date) && ObjectUtils.equal(author, other.author)
				&& ObjectUtils.equal(album, other.album);
	}

	@Override
	public int hashCode() {
		// Hashing the uri alone stays consistent with equals, since equal items always share a
		// uri.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(author);
		out.writeString(album);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow writeToParcel's order,
			// which is also the constructor's parameter order.
			return new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readInt(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
