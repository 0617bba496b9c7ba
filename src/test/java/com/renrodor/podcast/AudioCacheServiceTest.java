/*
 * Robolectric tests drive AudioCacheService, obtained from AndroidSystem, through its public calls
 * and its intent actions against episodes served by PodcastHost. They then check its status map,
 * the files in its directory and the broadcasts the application recorded. Most tests start a
 * request, let sys.runUntil work until a condition holds or fail after its limit, and compare
 * STATUS_CHANGE, DOWNLOADED, ERROR, DELETED, SAVED and LOADED broadcasts. Covered are a fresh
 * download, an entry already cached, refusal while offline, cancelling, HTTP and content-type
 * failures, deletion, switching between saved cache files, an unreadable cache file and the intent
 * actions.
 */
package com.renrodor.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.renrodor.podcast.CacheItem.CacheStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

/** The download cache as the screens use it: AudioCacheService with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * B prefixes the cache's broadcast actions and X prefixes every extra key the tests read or
	 * set.
	 */
	private static final String B = "com.renrodor.podcast.AudioCache.broadcast.";
	private static final String X = "com.renrodor.podcast.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidSystem sys;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		sys = AndroidSystem.start();
		cache = sys.service(AudioCacheService.class);
	}

	private void waitFor(String uri, CacheStatus status) {
		// When runUntil gives up after 10000, the failure message names the uri and the awaited
		// status.
		assertTrue(uri + " " + status, sys.runUntil(() -> cache.getStatus(uri) == status, 10000));
	}

	private List<String> statuses(String uri) {
		List<String> list = new ArrayList<>();
		// Keeps the order the broadcasts were sent in, so a test can assert the exact status
		// sequence of one uri.
		for (Intent i : sys.broadcasts(B + "STATUS_CHANGE")) {
			if (uri.equals(i.getStringExtra(X + "FILE"))) {
				list.add(i.getStringExtra(X + "STATUS"));
			}
		}
		return list;
	}

	private List<String> cacheFiles() {
		String[] names = new File(cache.getCacheDirPath()).list();
		// list() gives null when the cache directory does not exist, which counts here as an empty
		// cache.
		return names == null ? new ArrayList<>() : Arrays.asList(names);
	}

	/** A downloaded copy of episode i, as a finished download leaves it. */
	private String downloaded(int i) throws Exception {
		String uri = PodcastHost.episodeUrl(i);
		// The episode's bytes go to the cache's temp path, and the entry is marked downloaded with
		// that path, so the cache holds a finished file without using the network.
		File file = new File(cache.getTempPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), PodcastHost.episodeBytes(i));
		cache.setPath(uri, file.getPath());
		cache.setDownloaded(uri, true);
		cache.setStatus(uri, CacheStatus.DOWNLOADED);
		return uri;
	}

	private void start(String action, String extra, String value) {
		app.startService(new Intent("com.renrodor.podcast.AudioCache.action." + action, null, app, AudioCacheService.class)
			.putExtra(X + extra, value));
	}

	@Test
	public void downloadsAnEpisodeFromTheHost() throws Exception {
		String uri = PodcastHost.episodeUrl(0);
		assertTrue(cache.download(uri, false, true));
		waitFor(uri, CacheStatus.DOWNLOADED);

		// A fresh download passes through exactly these three states in this order and leaves
		// exactly one file in the cache directory.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertTrue(cache.isCached(uri));
		assertArrayEquals(PodcastHost.episodeBytes(0), Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
		assertEquals(Arrays.asList(new File(cache.getPath(uri)).getName()), cacheFiles());
		Intent done = sys.broadcasts(B + "DOWNLOADED").get(0);
		assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
		assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
		// The episode screen's progress bar: bytes so far of the whole file.
		List<Intent> progress = sys.broadcasts("com.renrodor.podcast.FileDownloader.broadcast.PROGRESS");
		Intent last = progress.get(progress.size() - 1);
		assertEquals(PodcastHost.episodeBytes(0).length, last.getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals(PodcastHost.episodeBytes(0).length, last.getLongExtra(X + "PROGRESS_BYTES", 0));
	}

	@Test
	public void aCachedFileIsNotDownloadedAgainAndOfflineNothingIsQueued() throws Exception {
		String uri = downloaded(1);
		// The entry is already downloaded, so the request answers ALREADY_IN_CACHE with the stored
		// path and starts no FileDownloader.
		assertTrue(cache.download(uri, false, true));
		sys.run();
		Intent again = sys.broadcasts(B + "ALREADY_IN_CACHE").get(0);
		assertEquals(uri, again.getStringExtra(X + "FROM_URI"));
		assertEquals(cache.getPath(uri), again.getStringExtra(X + "TO_PATH"));
		assertTrue(again.getBooleanExtra(X + "AUTOPLAY", false));
		assertTrue(sys.broadcasts("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADING").isEmpty());
		// A finished download on disk that the cache lost track of is taken as it is.
		cache.setDownloaded(uri, false);
		// Even with the downloaded flag cleared, the request ends DOWNLOADED with no DOWNLOADING
		// broadcast.
		assertTrue(cache.download(uri, false, false));
		waitFor(uri, CacheStatus.DOWNLOADED);
		assertTrue(sys.broadcasts("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADING").isEmpty());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, download returns false, starts no service and leaves no entry
		// and no status change for the uri.
		shadowOf(cm).setActiveNetworkInfo(null);
		String other = PodcastHost.episodeUrl(2);
		assertFalse(cache.download(other, false, false));
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(cache.isKnown(other));
		assertTrue(statuses(other).isEmpty());
	}

	@Test
	public void cancelStopsARunningDownload() {
		String uri = PodcastHost.episodeUrl(2);
		cache.download(uri, false, false);
		// Cancelling only after DOWNLOADING is seen makes the test stop a running transfer and not
		// merely a queued request.
		waitFor(uri, CacheStatus.DOWNLOADING);
		cache.cancelDownload(uri);
		waitFor(uri, CacheStatus.CANCELLED);

		assertFalse(cache.isCached(uri));
		assertTrue(cacheFiles().isEmpty());
		assertTrue(sys.broadcasts(B + "DOWNLOADED").isEmpty());
		// A later request downloads it after all.
		cache.download(uri, false, false);
		waitFor(uri, CacheStatus.DOWNLOADED);
		assertEquals(PodcastHost.episodeBytes(2).length, new File(cache.getPath(uri)).length());
	}

	@Test
	public void aFailedDownloadEndsInErrorWithAReadableMessage() {
		String missing = PodcastHost.BASE + "missing.wav";
		String page = PodcastHost.BASE + "page.html";
		cache.download(missing, false, false);
		cache.download(page, false, false);
		waitFor(missing, CacheStatus.ERROR);
		waitFor(page, CacheStatus.ERROR);

		HashSet<String> messages = new HashSet<>();
		for (Intent i : sys.broadcasts(B + "ERROR")) {
			messages.add(i.getStringExtra(X + "ERROR_MESSAGE"));
		}
		// A set, because the two downloads may fail in either order; one message gives the HTTP
		// status line, the other the refused content type.
		assertEquals(new HashSet<>(Arrays.asList("HTTP 404 Not Found", "Unacceptable content type text/html")), messages);
		assertFalse(cache.isCached(missing) || cache.isCached(page));
		assertTrue(cacheFiles().isEmpty());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		String uri = downloaded(0);
		String path = cache.getPath(uri);
		// deleting needs no network
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// deleteFile answers at once while the file is removed later, so the test waits for
		// DELETED before checking.
		assertTrue(cache.deleteFile(uri));
		assertTrue(sys.runUntil(() -> !sys.broadcasts(B + "DELETED").isEmpty(), 10000));

		Intent deleted = sys.broadcasts(B + "DELETED").get(0);
		assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		// After a delete the entry stays known with status READY instead of being dropped.
		assertEquals(CacheStatus.READY, cache.getStatus(uri));
		assertFalse(cache.isCached(uri));
	}

	private List<String> savesAndLoads() {
		List<String> list = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((B + "SAVED").equals(i.getAction()) || (B + "LOADED").equals(i.getAction())) {
				list.add(i.getAction().substring(B.length()) + " " + i.getStringExtra(X + "FILENAME"));
			}
		}
		return list;
	}

	@Test
	public void theCacheIsSavedAndLoadedBackWhenAnotherFileIsRequested() {
		String a = PodcastHost.episodeUrl(0), b = PodcastHost.episodeUrl(1);
		cache.requestCacheFile("first.dat");
		// Nothing was loaded before, so the first request only loads: one broadcast.
		assertTrue(sys.runUntil(() -> savesAndLoads().size() == 1, 10000));
		cache.setPath(a, "/somewhere/a.wav");
		cache.setDownloaded(a, true);
		cache.setPositionAndStatus(a, 4200, CacheStatus.DOWNLOADED);
		cache.setPositionAndStatus(b, 1234, CacheStatus.PAUSED);

		// Another file: the current one is saved first, then the other (not there yet) is loaded.
		cache.requestCacheFile("second.dat");
		// Two more broadcasts are expected, and a is no longer known because the map loaded from
		// second.dat replaced the one holding it.
		assertTrue(sys.runUntil(() -> savesAndLoads().size() == 3, 10000));
		assertFalse(cache.isKnown(a));
		cache.requestCacheFile("first.dat");
		// Going back to first.dat saves second.dat and loads first.dat, which brings back both
		// entries with their paths, positions and statuses.
		assertTrue(sys.runUntil(() -> savesAndLoads().size() == 5, 10000));

		assertEquals(Arrays.asList("LOADED first.dat", "SAVED first.dat", "LOADED second.dat",
			"SAVED second.dat", "LOADED first.dat"), savesAndLoads());
		assertTrue(cache.isCached(a));
		assertEquals("/somewhere/a.wav", cache.getPath(a));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(a));
		assertEquals(4200, cache.getPosition(a));
		assertEquals(CacheStatus.PAUSED, cache.getStatus(b));
		assertEquals(1234, cache.getPosition(b));
		assertFalse(cache.isCached(b));
		// The loaded map still reports status changes.
		cache.setStatus(b, CacheStatus.PLAYING);
		assertEquals("PLAYING", statuses(b).get(statuses(b).size() - 1));
	}

	@Test
	public void anUnreadableCacheFileLeavesTheCacheAsItIs() throws Exception {
		// Text that is not a cache file makes the load fail, and the position set before must
		// survive it.
		Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "not a cache".getBytes("UTF-8"));
		cache.setPosition(PodcastHost.episodeUrl(0), 1000);
		cache.requestCacheFile("bad.dat");
		assertTrue(sys.runUntil(() -> !sys.broadcasts(B + "ERROR").isEmpty(), 10000));
		assertTrue(sys.broadcasts(B + "LOADED").isEmpty());
		assertEquals(1000, cache.getPosition(PodcastHost.episodeUrl(0)));
	}

	@Test
	public void theIntentActionsDoWhatTheCallsDo() {
		String uri = PodcastHost.episodeUrl(0);
		start("DOWNLOAD", "FROM_URI", uri);
		waitFor(uri, CacheStatus.DOWNLOADED);
		// Saved while the entry is downloaded, so the file written here still holds it after the
		// delete below.
		start("SAVE_CACHE", "FILENAME", "intents.dat");
		assertTrue(sys.runUntil(() -> !sys.broadcasts(B + "SAVED").isEmpty(), 10000));
		assertTrue(new File(app.getFilesDir(), "intents.dat").exists());

		String path = cache.getPath(uri);
		start("DELETE", "FROM_URI", uri);
		assertTrue(sys.runUntil(() -> !sys.broadcasts(B + "DELETED").isEmpty(), 10000));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));

		// Loading the file saved before the delete brings back the downloaded entry.
		start("LOAD_CACHE", "FILENAME", "intents.dat");
		assertTrue(sys.runUntil(() -> !sys.broadcasts(B + "LOADED").isEmpty(), 10000));
		assertTrue(cache.isCached(uri));
		assertEquals(path, cache.getPath(uri));
	}
}
