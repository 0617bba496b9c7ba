package com.renrodor.podcast;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, the repeat and shuffle modes, and the
 * detail screen that shows its items. Built with {@link Builder}; loaded, saved and expanded
 * from the podcast feed by {@link Podcast32965_PlaylistManager}.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** The items stay in the order they were given (the feed's order). */
	public enum Ordering { MANUAL }

	/** What moves the playlist on: the user, or the end of a track. */
	public enum Trigger { MANUAL, TRACK_END }

	public List<AudioItem> items = new ArrayList<AudioItem>();
	/** The last part of the builder's file name, e.g. "podcast_playlist_822830_713938_32965". */
	public String name = "";
	/** The builder's file name, e.g. "Podcast32965/podcast_playlist_822830_713938_32965". */
	public String sourceFile = "";
	/** The folder part of the file name ("Podcast32965"), where the app's asset tracks lie. */
	public String assetFolder = "";
	public String sortKey = "";
	public String tag = "";
	/** Full class name of the screen that shows one item. */
	public String detailClassName = "";
	/** The screen that owns the playlist: the detail screen, by full and by simple class name. */
	public String ownerClassName = "";
	public String ownerClassKey = "";
	public Ordering ordering = Ordering.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state as last copied from the audio service. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;
	// The play order in shuffle mode, made again when the number of items changes
	private List<Integer> shuffleOrder;

	/**
	 * Called by the list screen before it compares playlists. A playlist needs no set-up, so this
	 * does nothing.
	 */
	public static void initialize() {
	}

	/** Whether the app's track list holds a podcast feed, which must be expanded into episodes. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Podcast32965_track_types)) {
			if (typeOf(type) == AudioItem.Type.PODCAST_FEED)
				return true;
		}
		return false;
	}

	/** The item type named in a track types array, e.g. "PODCAST_FEED". */
	static AudioItem.Type typeOf(String name) {
		return AudioItem.Type.valueOf(name.trim());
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

	/** The index of the first item with that uri, -1 when there is none. */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (ObjectUtils.equal(uri, items.get(i).uri))
				return i;
		}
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

	/**
	 * Moves to the next item in play order. At the end of a track, ONE_TRACK stays on it; at the
	 * last item OFF stops (returns false) and the repeat modes go back to the first.
	 */
	public boolean next(Trigger trigger) {
		int n = items.size();
		if (n == 0)
			return false;
		if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position + 1 < n)
			currentIndex = order.get(position + 1);
		else if (repeatMode == RepeatMode.OFF)
			return false;
		else
			currentIndex = order.get(0);
		return true;
	}

	/**
	 * Moves to the previous item in play order. At the first item (or with none current) OFF stops
	 * (returns false) and the repeat modes go to the last.
	 */
	public boolean previous() {
		int n = items.size();
		if (n == 0)
			return false;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position > 0)
			currentIndex = order.get(position - 1);
		else if (repeatMode == RepeatMode.OFF)
			return false;
		else
			currentIndex = order.get(n - 1);
		return true;
	}

	private List<Integer> playOrder() {
		int n = items.size();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != n) {
				shuffleOrder = sequence(n);
				Collections.shuffle(shuffleOrder);
			}
			return shuffleOrder;
		}
		return sequence(n);
	}

	private static List<Integer> sequence(int n) {
		List<Integer> order = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++)
			order.add(i);
		return order;
	}

	/**
	 * The same playlist: the same source file and name, and the same items (by uri) in the same
	 * order, so that an index means the same episode in both. The screens adopt the service's
	 * instance when this holds.
	 */
	public boolean isSamePlaylist(Playlist other) {
		if (other == this)
			return true;
		if (other == null || !ObjectUtils.equal(sourceFile, other.sourceFile) || !ObjectUtils.equal(name, other.name)
				|| items.size() != other.items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	public static class Builder {
		public String fileName = "";
		public Ordering ordering = Ordering.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailActivityClassName = "";
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/** The context is not kept; {@link #loadTracks(Context)} takes its own. */
		public Builder(Context context) {
		}

		/**
		 * Adds the tracks of the app's track arrays that play as they are; a podcast feed entry is
		 * left out (the playlist manager expands it).
		 */
		public Builder loadTracks(Context context) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(R.array.Podcast32965_track_files);
			String[] titles = res.getStringArray(R.array.Podcast32965_track_titles);
			String[] descriptions = res.getStringArray(R.array.Podcast32965_track_descriptions);
			String[] types = res.getStringArray(R.array.Podcast32965_track_types);
			for (int i = 0; i < files.length; i++) {
				AudioItem.Type type = typeOf(types[i]);
				if (type != AudioItem.Type.PODCAST_FEED)
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i], "", 0, "", ""));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			int slash = fileName.lastIndexOf('/');
			playlist.sourceFile = fileName;
			playlist.name = fileName.substring(slash + 1);
			playlist.assetFolder = slash < 0 ? "" : fileName.substring(0, slash);
			playlist.ordering = ordering;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.setDetailClassName(detailActivityClassName);
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/** Sets the detail screen, which is also the owner the episode screen looks for. */
	void setDetailClassName(String className) {
		detailClassName = className;
		ownerClassName = className;
		ownerClassKey = className.substring(className.lastIndexOf('.') + 1);
	}
}
