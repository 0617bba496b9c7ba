/*
 * Opens the episode screen the way the list screen does, with a playlist built in setUp and handed
 * to Podcast32965_PlaylistManager. The tests check the screen's texts, buttons, options menus and
 * long-press menus against the running AudioService and AudioCacheService. open waits for the
 * screen's cache file to load before it returns, and close waits for that file to be saved, so a
 * screen opened again sees what was stored. Clicks, option picks and context picks each call
 * sys.run afterwards. Anything that takes longer, such as a download or the start of playback, is
 * awaited through runUntil with a 10000 limit.
 */
package com.renrodor.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

/**
 * The episode screen, opened as the list screen opens it, with the real services running.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	private static final String PLAY = "com.renrodor.podcast.audio.action.PLAY";
	/**
	 * Prefix of the cache broadcasts LOADED and SAVED that open and close wait on.
	 */
	private static final String CACHE = "com.renrodor.podcast.AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidSystem sys;
	private Playlist playlist;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		sys = AndroidSystem.start();
		audio = sys.service(AudioService.class);
		cache = sys.service(AudioCacheService.class);
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.fileName = "Podcast32965/podcast_playlist_822830_713938_32965";
		builder.detailActivityClassName = "com.renrodor.podcast.Podcast32965_Episode";
		playlist = builder.build();
		// published two hours ago
		String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
			.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
		for (int i = 0; i < PodcastHost.EPISODES; i++) {
			// The fifth argument, 8 + 2 * i, is 8, 10 and 12 for the three episodes; 10 for index
			// 1 matches the 0:10 total that showsTheEpisode expects. The last two strings reappear
			// in the shared text checked in playbackMenuItems.
			playlist.items.add(new AudioItem(AudioItem.Type.REMOTE, PodcastHost.episodeUrl(i),
				PodcastHost.episodeTitle(i), "About episode " + (i + 1), date, 8 + 2 * i, "Renrodor", "Show"));
		}
		// The playlist goes to the manager statically, not to AudioService; playService sets it on
		// the service when a test needs playback started outside the screen.
		Podcast32965_PlaylistManager.setPlaylist(playlist);
	}

	// Opens the episode and waits until the screen's cache file is loaded.
	private Podcast32965_Episode open(int index) {
		Intent intent = new Intent(app, Podcast32965_Episode.class).putExtra("TRACK_INDEX", index);
		Podcast32965_Episode activity = sys.launch(Podcast32965_Episode.class, intent);
		// The wait ends as soon as at least one LOADED broadcast has been recorded.
		await(() -> !sys.broadcasts(CACHE + "LOADED").isEmpty());
		return activity;
	}

	// Leaves the screen and waits until it has saved its cache file.
	private void close(Podcast32965_Episode activity) {
		// Counting first means only a SAVED sent after this pause and stop ends the wait.
		int saves = sys.broadcasts(CACHE + "SAVED").size();
		// Pause and stop are driven by hand through the instrumentation, in the order that leaving
		// the screen runs them.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
		await(() -> sys.broadcasts(CACHE + "SAVED").size() > saves);
	}

	private static String text(Podcast32965_Episode activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(Podcast32965_Episode activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(Podcast32965_Episode activity, int id) {
		activity.findViewById(id).performClick();
		sys.run();
	}

	private void await(BooleanSupplier cond) {
		assertTrue(sys.runUntil(cond, 10000));
	}

	// The options menu as the system shows it: prepared, then the ids of the visible items.
	private static List<Integer> shownOptions(Podcast32965_Episode activity) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Calling onPrepareOptionsMenu first lets the screen set visibilities as it would just
		// before the menu shows; the result holds only the visible ids, in menu order.
		activity.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				ids.add(menu.getItem(i).getItemId());
			}
		}
		return ids;
	}

	private void option(Podcast32965_Episode activity, int id) {
		assertTrue(activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id)));
		sys.run();
	}

	// The long-press menu of a control, as ids of the items offered.
	private static ContextMenuBuilder longPress(Podcast32965_Episode activity, int viewId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// No menu info is passed, only the view that was long-pressed.
		activity.onCreateContextMenu(menu, activity.findViewById(viewId), null);
		return menu;
	}

	private static List<Integer> ids(Menu menu) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		return ids;
	}

	private void choose(Podcast32965_Episode activity, Menu menu, int id) {
		assertTrue(activity.onContextItemSelected(menu.findItem(id)));
		sys.run();
	}

	private void playService(int index) {
		// The service gets the playlist directly, so playback starts without the screen; the
		// intent carries the index and player type 2, as in AudioServiceTest.
		audio.setPlaylist(playlist);
		app.startService(new Intent(PLAY, null, app, AudioService.class)
			.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", index).putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2));
		await(audio::isPlaying);
	}

	@Test
	public void showsTheEpisode() {
		Podcast32965_Episode activity = open(1);
		assertEquals(PodcastHost.episodeTitle(1), text(activity, R.id.title_text));
		// Index 1 of three episodes shows as its 1-based number out of the count.
		assertEquals("2 of 3", text(activity, R.id.track_text));
		assertEquals("2 hr. ago", text(activity, R.id.date_text));
		assertEquals("About episode 2", text(activity, R.id.description_text));
		assertEquals("0:10", text(activity, R.id.time_total));
		assertEquals("Not downloaded", text(activity, R.id.status_text));
		ActionBar bar = activity.getSupportActionBar();
		assertEquals("Podcast", bar.getTitle().toString());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));

		// opened with no episode named: nothing to download or delete, and no crash
		Podcast32965_Episode none = sys.launch(Podcast32965_Episode.class, new Intent(app, Podcast32965_Episode.class));
		List<Integer> shown = shownOptions(none);
		assertFalse(shown.contains(R.id.download) || shown.contains(R.id.delete));
	}

	@Test
	public void streamsPausesAndResumes() {
		Podcast32965_Episode activity = open(1);
		click(activity, R.id.play);
		// Playback starts only after the click's sys.run, so the test waits before it reads the
		// service state.
		await(audio::isPlaying);
		assertTrue(audio.isStreaming());
		assertEquals(PodcastHost.episodeUrl(1), audio.getCurrentItem().uri);
		assertEquals("Streaming", text(activity, R.id.status_text));
		assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
		assertEquals(View.GONE, visibility(activity, R.id.play));

		click(activity, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals("Paused", text(activity, R.id.status_text));
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused, the current time blinks: hidden after 500 ms, shown again after another
		// 500 ms.
		assertEquals(View.INVISIBLE, visibility(activity, R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));

		click(activity, R.id.play);
		// A second click on play resumes at once, with no wait needed.
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
	}

	@Test
	public void downloadPlayerTypeDownloadsThenPlaysTheLocalCopy() {
		// commit() writes synchronously, so the screen opened next reads the DOWNLOAD player type.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "DOWNLOAD").commit();
		Podcast32965_Episode activity = open(1);
		// what the screen shows after each progress report (this receiver comes after the screen's)
		List<String> shown = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(visibility(activity, R.id.download_progress) + " " + text(activity, R.id.status_text));
			}
		}, new IntentFilter("com.renrodor.podcast.FileDownloader.broadcast.PROGRESS"), Context.RECEIVER_NOT_EXPORTED);
		click(activity, R.id.play);
		await(audio::isPlaying);
		// Only the first report is checked: the progress bar is visible and the status gives the
		// amount received out of an 80 kB total. The whole list is passed as the failure message.
		assertTrue(shown.toString(), shown.get(0).matches(View.VISIBLE + " Downloading [0-9.]+ kB of 80 kB"));
		assertTrue(audio.isPlayingLocal());
		assertTrue(cache.isCached(PodcastHost.episodeUrl(1)));
		// Once the local copy plays, the progress bar is gone again.
		assertEquals(View.GONE, visibility(activity, R.id.download_progress));
		assertEquals("Playing", text(activity, R.id.status_text));
	}

	@Test
	public void draggingTheSeekBarSeeksAndIsRemembered() {
		Podcast32965_Episode activity = open(1);
		click(activity, R.id.play);
		await(audio::isPlaying);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag would call it, so the screen both
		// seeks the service and stores the position in the cache.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		sys.run();
		assertEquals(5000, audio.getCurrentPosition());
		assertEquals(5000, cache.getPosition(PodcastHost.episodeUrl(1)));
		assertEquals("0:05", text(activity, R.id.time_current));

		// the service moves on to another episode; this one reopens where it was left
		close(activity);
		// With track 0 in the service, the 5000 that the reopened screen shows for episode 1 can
		// only come from the cache entry saved by close.
		playService(0);
		Podcast32965_Episode again = open(1);
		assertEquals(5000, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:05", text(again, R.id.time_current));
	}

	@Test
	public void downloadMenuItemsFollowTheDownload() {
		Podcast32965_Episode activity = open(1);
		String uri = PodcastHost.episodeUrl(1);
		assertTrue(shownOptions(activity).contains(R.id.download));
		// Before any download, only download is offered, not cancel or delete.
		assertFalse(shownOptions(activity).contains(R.id.cancel_download));
		assertFalse(shownOptions(activity).contains(R.id.delete));

		option(activity, R.id.download);
		// The status is polled until the download has started, so that cancel finds one running.
		await(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
		assertTrue(shownOptions(activity).contains(R.id.cancel_download));
		assertFalse(shownOptions(activity).contains(R.id.download));
		option(activity, R.id.cancel_download);
		await(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
		assertEquals("Cancelled", text(activity, R.id.status_text));

		option(activity, R.id.download);
		await(() -> cache.isCached(uri));
		// Downloading through the menu does not start playback.
		assertFalse(audio.isPlaying());
		assertEquals("Downloaded", text(activity, R.id.status_text));
		// Exact ids and order: once downloaded, download is gone and delete comes first.
		assertEquals(Arrays.asList(R.id.delete, R.id.stop, R.id.rewind, R.id.share, R.id.preferences), shownOptions(activity));
		File file = new File(cache.getPath(uri));
		assertTrue(file.isFile());
		option(activity, R.id.delete);
		// The deletion is awaited through the status text, then checked on disk.
		await(() -> text(activity, R.id.status_text).equals("Deleted"));
		assertFalse(file.exists());
		assertTrue(shownOptions(activity).contains(R.id.download));
	}

	@Test
	public void menuFollowsTheCacheLoadedAfterARestart() {
		Podcast32965_Episode activity = open(1);
		option(activity, R.id.download);
		await(() -> cache.isCached(PodcastHost.episodeUrl(1)));
		close(activity);

		// a new process: the screen's menu is built before its cache file is loaded
		setUp();
		// The menu is fetched right after launch, before the load is awaited, so the checks below
		// show the screen updating a menu it had already built.
		Menu menu = shadowOf(sys.launch(Podcast32965_Episode.class, activity.getIntent())).getOptionsMenu();
		await(() -> sys.broadcasts(CACHE + "LOADED").size() == 2);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void playbackMenuItems() {
		playService(0);
		Podcast32965_Episode activity = open(1);
		// The service plays episode 0 while the screen shows 1, so the screen offers the current
		// track; once it shows that track, the item is gone.
		assertTrue(shownOptions(activity).contains(R.id.goto_current_track));
		option(activity, R.id.goto_current_track);
		assertEquals(PodcastHost.episodeTitle(0), text(activity, R.id.title_text));
		assertFalse(shownOptions(activity).contains(R.id.goto_current_track));

		audio.seekTo(3000);
		// The player and the cache entry both start at 3000, so rewind has to bring each of them
		// back to 0.
		cache.setPosition(PodcastHost.episodeUrl(0), 3000);
		option(activity, R.id.rewind);
		assertEquals(0, audio.getCurrentPosition());
		assertEquals(0, cache.getPosition(PodcastHost.episodeUrl(0)));
		option(activity, R.id.stop);
		assertTrue(audio.isStopped());

		option(activity, R.id.share);
		// Share starts an ACTION_SEND activity, taken from the application's queue of started
		// activities.
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and the end are fixed; the text between the second name and the closing
		// bracket is not checked.
		assertTrue(shared, shared.startsWith("Listening to " + PodcastHost.episodeTitle(0) + " (Renrodor, Show, "));
		assertTrue(shared, shared.endsWith(") " + PodcastHost.episodeUrl(0)));
		option(activity, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressMenuOnTheControls() {
		Podcast32965_Episode activity = open(1);
		Menu menu = longPress(activity, R.id.play);
		// The ids are compared as plain numbers; which ones appear depends on the control pressed
		// and on the playback state.
		assertEquals(Arrays.asList(11, 12, 14), ids(menu));
		choose(activity, menu, 14);
		await(audio::isPlaying);
		assertTrue(audio.isStreaming());

		menu = longPress(activity, R.id.pause);
		// Only the first four items are compared here.
		assertEquals(Arrays.asList(11, 12, 16, 17), ids(menu).subList(0, 4));
		choose(activity, menu, 16);
		assertTrue(audio.isPaused());
		choose(activity, longPress(activity, R.id.play), 17);
		assertTrue(audio.isStopped());

		choose(activity, longPress(activity, R.id.play), 11);
		await(audio::isPlaying);
		assertTrue(audio.isPlayingLocal());
		((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(2000);
		menu = longPress(activity, R.id.pause);
		assertEquals(Arrays.asList(16, 17, 18, 19), ids(menu));
		// The service is put at 2000 so that choosing 18 can be seen bringing it back to 0.
		audio.seekTo(2000);
		choose(activity, menu, 18);
		assertEquals(0, audio.getCurrentPosition());
		// The same menu object serves both choices.
		choose(activity, menu, 19);
		// After 19 the test waits for episode 1's cached copy to be gone.
		await(() -> !cache.isCached(PodcastHost.episodeUrl(1)));
	}

	@Test
	public void followsTheServiceAndShowsDownloadErrors() {
		Podcast32965_Episode activity = open(1);
		click(activity, R.id.play);
		await(audio::isPlaying);
		// The next-track action comes from the service itself and is sent without extras; the open
		// screen follows the service to episode 2.
		app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
		sys.run();
		assertEquals(PodcastHost.episodeTitle(2), text(activity, R.id.title_text));
		assertEquals("3 of 3", text(activity, R.id.track_text));

		// Item 0 is replaced, in the same playlist object the manager got in setUp, by a file the
		// host does not serve.
		playlist.items.set(0, new AudioItem(AudioItem.Type.REMOTE, PodcastHost.BASE + "missing.wav", "Gone", "", "", 0, "", ""));
		Podcast32965_Episode missing = open(0);
		option(missing, R.id.download);
		await(() -> text(missing, R.id.status_text).startsWith("Error: "));
		// The status text carries the HTTP status of the failed download.
		assertTrue(text(missing, R.id.status_text), text(missing, R.id.status_text).contains("404"));
	}
}
