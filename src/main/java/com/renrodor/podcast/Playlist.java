package com.renrodor.podcast;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON (to be completed): an ordered list of audio items with a current index and modes.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum Ordering { MANUAL, DATE_ASCENDING, DATE_DESCENDING }

	/** What moves the playlist on: the user, or the end of a track. */
	public enum Trigger { MANUAL, TRACK_END }

	public List<AudioItem> items = new ArrayList<AudioItem>();
	public String name = "";
	public String sourceFile = "";
	public String assetFolder = "";
	public String sortKey = "";
	public String tag = "";
	public String detailClassName = "";
	public String ownerClassName = "";
	public String ownerClassKey = "";
	public Ordering ordering = Ordering.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	public static void initialize() {
	}

	public static boolean isExpandable(Context context) {
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(String uri) {
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Moves to the next item; returns false when there is none. */
	public boolean next(Trigger trigger) {
		return false;
	}

	/** Moves to the previous item; returns false when there is none. */
	public boolean previous() {
		return false;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other == this;
	}

	public static class Builder {
		public String fileName = "";
		public Ordering ordering = Ordering.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailActivityClassName = "";

		public Builder(Context context) {
		}

		public Builder loadTracks(Context context) {
			return this;
		}

		public Playlist build() {
			return new Playlist();
		}
	}
}
