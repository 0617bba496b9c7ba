/*
 * Robolectric tests that drive the playlist manager service with intents and check the broadcasts
 * it sends back, using the local podcast host as the feed. Tests share two pieces of state: the
 * manager's static playlist, reached through setPlaylist and getPlaylist, and the playlist file
 * FILE in the app's files directory. The sys object records broadcasts by name and runs until a
 * condition holds. Later tests call Playlist, DateParser and parseDuration directly, without the
 * service.
 */
package com.renrodor.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String ACTION = "com.renrodor.podcast.Podcast32965.PlaylistManager.action.";
	private static final String EXTRA = "com.renrodor.podcast.PlaylistManager.extra.";
	private static final String BROADCAST = "com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.";
	/**
	 * Name of the playlist file, relative to the app's files directory, where SAVE and expansion
	 * write and LOAD reads.
	 */
	private static final String FILE = "Podcast32965_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidSystem sys = AndroidSystem.start();

	// As the list screen's refreshPlaylist: a trackless playlist handed over, then EXPAND
	private void expand(Class<?> manager) {
		// The playlist starts with no items, so any items found afterwards must come from the
		// feed; taking the manager class as a parameter lets the OtherFeed subclass run the same
		// steps.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.fileName = "Podcast32965/podcast_playlist_822830_713938_32965";
		builder.detailActivityClassName = "com.renrodor.podcast.Podcast32965_Episode";
		Podcast32965_PlaylistManager.setPlaylist(builder.build());
		Intent intent = new Intent(ACTION + "EXPAND", null, app, manager);
		// Only resource ids travel in the intent; the manager reads the arrays itself, which is
		// why OtherFeed can swap the feed URL by overriding getResources.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast32965_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast32965_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast32965_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast32965_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With this set, expansion is followed by a save, which is why tests wait for
		// PLAYLIST_SAVED rather than PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		app.startService(intent);
	}

	private void request(String action, long maxAge) {
		Intent intent = new Intent(ACTION + action, null, app, Podcast32965_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// The tests show that 0 accepts a file of any age, while a positive value rejects a file
		// last modified longer ago than that.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
	}

	private void awaitBroadcasts(String name, int count) {
		// Counts are cumulative for the whole test because recorded broadcasts are never cleared,
		// so a second wait for the same name passes 2.
		assertTrue(name, sys.runUntil(() -> sys.broadcasts(BROADCAST + name).size() >= count, 10000));
	}

	/**
	 * Builds n REMOTE items pointing at the host's episode URLs, titled t0, t1 and so on, with no
	 * file name or modes set.
	 */
	private static Playlist playlistOf(int n) {
		Playlist p = new Playlist();
		for (int i = 0; i < n; i++)
			p.items.add(new AudioItem(AudioItem.Type.REMOTE, PodcastHost.episodeUrl(i), "t" + i, "", "", 0, "", ""));
		return p;
	}

	@Test
	public void expandFetchesEveryEpisodeOfTheFeedAndSavesIt() {
		assertTrue(Playlist.isExpandable(app));
		expand(Podcast32965_PlaylistManager.class);
		awaitBroadcasts("PLAYLIST_SAVED", 1);
		assertEquals(1, sys.broadcasts(BROADCAST + "PLAYLIST_EXPANDED").size());
		Playlist p = Podcast32965_PlaylistManager.getPlaylist();
		assertEquals(PodcastHost.EPISODES, p.size());
		// These match the host's itunes:duration values, 0:08, 0:10 and 0:12, read as seconds.
		int[] seconds = { 8, 10, 12 };
		for (int i = 0; i < PodcastHost.EPISODES; i++) {
			AudioItem item = p.getItem(i);
			assertEquals(PodcastHost.episodeTitle(i), item.title);
			assertEquals("Show notes for " + PodcastHost.episodeTitle(i) + ".", item.description);
			assertEquals(PodcastHost.episodeUrl(i), item.uri);
			assertEquals(seconds[i], item.duration);
			assertEquals("Renrodor", item.author);
			// The album is the channel title, taken from the feed rather than from any item.
			assertEquals("Renrodor Podcast", item.album);
		}
		assertEquals("Mon, 02 Jun 2025 08:00:00 +0000", p.getItem(0).date);
		// The name is the last path segment of builder.fileName, and ownerClassKey is the part of
		// detailActivityClassName after its last dot.
		assertEquals("podcast_playlist_822830_713938_32965", p.name);
		assertEquals("Podcast32965_Episode", p.ownerClassKey);
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Podcast32965_PlaylistManager.getStatus(app));
	}

	@Test
	public void savedPlaylistLoadsBackUnlessMissingOrTooOld() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.fileName = "Podcast32965/saved";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.detailActivityClassName = "com.renrodor.podcast.Podcast32965_Episode";
		Playlist saved = builder.build();
		// Replaces the builder's items so that three known items are written to the file.
		saved.items = playlistOf(3).items;
		Podcast32965_PlaylistManager.setPlaylist(saved);
		request("SAVE", 0);
		awaitBroadcasts("PLAYLIST_SAVED", 1);

		// Clearing the playlist ensures that whatever appears next was read back from the file.
		Podcast32965_PlaylistManager.setPlaylist(null);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int.
		request("LOAD", 24 * 60 * 60 * 1000);
		awaitBroadcasts("PLAYLIST_LOADED", 1);
		Playlist loaded = Podcast32965_PlaylistManager.getPlaylist();
		assertEquals(saved.items, loaded.items);
		assertEquals("saved", loaded.name);
		assertEquals("Podcast32965/saved", loaded.sourceFile);
		// sourceFile keeps the whole fileName, while assetFolder holds only the part before the
		// slash.
		assertEquals("Podcast32965", loaded.assetFolder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(saved.ownerClassName, loaded.ownerClassName);
		assertTrue(loaded.isSamePlaylist(saved));
		loaded.items.remove(2);
		// isSamePlaylist depends on the items, so dropping one makes the playlists differ.
		assertFalse(loaded.isSamePlaylist(saved));

		// Two days old: too old for a day's allowance, but 0 allows any age
		new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);
		request("LOAD", 24 * 60 * 60 * 1000);
		awaitBroadcasts("PLAYLIST_NOT_LOADED", 1);
		request("LOAD", 0);
		// The count is 2 because the earlier PLAYLIST_LOADED is still recorded.
		awaitBroadcasts("PLAYLIST_LOADED", 2);
		new File(app.getFilesDir(), FILE).delete();
		request("LOAD", 0);
		awaitBroadcasts("PLAYLIST_NOT_LOADED", 2);
		assertEquals(PlaylistStatus.NOT_LOADED, Podcast32965_PlaylistManager.getStatus(app));
	}

	/** The manager with the feed entry of the track files pointing elsewhere. */
	public static class OtherFeed extends Podcast32965_PlaylistManager {
		/**
		 * Static because the service creates its own manager instance, so the test sets the URL
		 * before each expand.
		 */
		static String url;

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Only the track files array is replaced, by a one-element array holding url;
					// titles and the other arrays still come from the real resources.
					return id == R.array.Podcast32965_track_files ? new String[] { url } : super.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void unreachableOrMalformedFeedEndsInErrorExpanding() {
		// The cases are a 404 from the host for a path outside /podcast/, an HTML page where a
		// feed is expected, and a different port.
		String[] urls = { "http://127.0.0.1:18932/missing.wav", PodcastHost.BASE + "page.html", "http://127.0.0.1:1/feed.xml" };
		for (int i = 0; i < urls.length; i++) {
			OtherFeed.url = urls[i];
			expand(OtherFeed.class);
			awaitBroadcasts("ERROR", i + 1);
			assertEquals(urls[i], "ERROR_EXPANDING",
					sys.broadcasts(BROADCAST + "ERROR").get(i).getStringExtra(EXTRA + "STATUS"));
			assertFalse(Podcast32965_PlaylistManager.isExpanding(app));
			// The trackless playlist set by expand stays empty when expansion fails.
			assertEquals(0, Podcast32965_PlaylistManager.getPlaylist().size());
		}
		assertTrue(sys.broadcasts(BROADCAST + "PLAYLIST_EXPANDED").isEmpty());
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAtBothEnds() {
		Playlist p = playlistOf(3);
		assertEquals(1, p.indexOf(PodcastHost.episodeUrl(1)));
		assertEquals(-1, p.indexOf("http://127.0.0.1/other.wav"));
		assertFalse(p.isValidIndex(3));
		assertFalse(p.isValidIndex(-1));
		p.setCurrentIndex(1);
		assertEquals(p.items.get(1), p.getCurrentItem());
		assertTrue(p.next(Playlist.Trigger.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			p.repeatMode = mode;
			// Any mode except OFF wraps a manual next from the last item to the first.
			boolean wraps = mode != Playlist.RepeatMode.OFF;
			p.setCurrentIndex(2);
			assertEquals(wraps, p.next(Playlist.Trigger.MANUAL));
			assertEquals(mode.name(), wraps ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(1);
			assertTrue(p.previous());
			// The first previous moves from 1 to 0; the second either wraps to 2 or fails and
			// leaves the index at 0.
			assertEquals(wraps, p.previous());
			assertEquals(mode.name(), wraps ? 2 : 0, p.getCurrentIndex());
		}
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.Trigger.TRACK_END));
		assertEquals(2, p.getCurrentIndex());

		// Shuffled, each item comes once before the end
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Starting from -1 means the first next may pick any item.
		p.setCurrentIndex(-1);
		Set<Integer> played = new HashSet<>();
		while (p.next(Playlist.Trigger.TRACK_END))
			assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(3, played.size());
	}

	@Test
	public void dateParserReadsRfc822AndIso8601() {
		long june2 = 1748851200000L; // 2025-06-02T08:00:00Z
		// Every string names the same instant: 10:00 +0200 and 09:00+01:00 both equal 08:00Z, and
		// the others omit the weekday, the seconds or the leading zero, or add milliseconds.
		String[] dates = { "Mon, 02 Jun 2025 08:00:00 GMT", "Mon, 2 Jun 2025 10:00:00 +0200", "02 Jun 2025 08:00:00 +0000",
				"Mon, 02 Jun 2025 08:00 GMT", "2025-06-02T08:00:00Z", "2025-06-02T09:00:00+01:00",
				"2025-06-02T08:00:00.000Z" };
		for (String date : dates)
			assertEquals(date, june2, DateParser.parse(date).getTime());
		assertTrue(DateParser.parse("2025-06-02") != null);
		assertNull(DateParser.parse("yesterday"));
		// Trailing text is rejected, so the whole string must match a format.
		assertNull(DateParser.parse("2025-06-02T08:00:00Z trailing"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void durationReadsHoursMinutesAndSeconds() {
		String[] texts = { "1:02:03", "10:05", "0:08", "95", "", "12 min" };
		// 1:02:03 gives 3600 + 120 + 3 = 3723, 10:05 gives 605, a bare 95 is read as seconds, and
		// empty or unparseable text gives 0.
		int[] seconds = { 3723, 605, 8, 95, 0, 0 };
		int[] read = new int[texts.length];
		for (int i = 0; i < texts.length; i++)
			read[i] = Podcast32965_PlaylistManager.parseDuration(texts[i]);
		assertArrayEquals(seconds, read);
	}
}
