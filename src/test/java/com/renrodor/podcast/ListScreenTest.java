/*
 * Launches the episode list screen through Robolectric as the launcher would, against the real
 * AudioService and AudioCacheService. It drives the screen through its rows, the rows' context
 * menus, the options menu and the control bar. launch keeps one AndroidSystem for the whole test,
 * so broadcast counts add up over relaunches and tell the launches apart. Row menus are opened by
 * a real long click and read from the AlertDialog that shows them; pick then clicks an item by its
 * title. Every launch waits until the list holds all episodes, track 0 plays and the playlist
 * manager is no longer active.
 */
package com.renrodor.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** The episode list screen (Podcast32965) from the launcher, with the real services and the podcast host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	/**
	 * The counts of PLAYLIST_EXPANDED and PLAYLIST_LOADED under this prefix tell a feed expansion
	 * from a load of the saved file.
	 */
	private static final String MANAGER = "com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.";

	private AndroidSystem sys;
	private ActivityController<Podcast32965> controller;
	private Podcast32965 activity;
	private RecyclerView list;

	@Test
	public void firstLaunchExpandsTheFeedAndSavesItAndTheNextLaunchLoadsIt() {
		launch();
		for (int i = 0; i < PodcastHost.EPISODES; i++) {
			assertEquals(PodcastHost.episodeTitle(i), text(i, R.id.row_title));
			// Only the year is checked, so the test does not depend on the rest of the date
			// format.
			assertTrue(text(i, R.id.row_date).contains("2025"));
		}
		assertEquals(1, sys.broadcasts(MANAGER + "PLAYLIST_EXPANDED").size());
		// The expanded playlist is saved under this name in the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "Podcast32965_playlist.json").isFile());
		// a fresh launch starts track 0
		assertEquals(0, player().currentTrackIndex);
		assertTrue(player().isPlaying());

		// The first screen's lifecycle runs to its end before the second launch.
		controller.pause().stop().destroy();
		launch();
		assertEquals(1, sys.broadcasts(MANAGER + "PLAYLIST_LOADED").size());
		// The counts carry over from the first launch: the second launch added one LOADED and no
		// EXPANDED, so it read the saved file.
		assertEquals(1, sys.broadcasts(MANAGER + "PLAYLIST_EXPANDED").size());
		assertEquals(PodcastHost.episodeTitle(2), text(2, R.id.row_title));
	}

	@Test
	public void tappingARowOpensTheEpisodeScreenOnThatEpisode() {
		launch();
		row(1).performClick();
		// The row click only asks for the start; sys.startNextActivity brings up the episode
		// screen so its intent and views can be read.
		android.app.Activity episode = sys.startNextActivity();
		assertTrue(episode instanceof Podcast32965_Episode);
		assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
		assertEquals(PodcastHost.episodeTitle(1), ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void rowMenuOffersWhatTheRulesChooseAndEachItemDoesItsJob() {
		launch();
		// track 0 streams: no download & play, no stream; another row offers those
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Track 0 was started by launch and is streaming, so its row offers pause, stop and rewind
		// instead of the play items.
		assertEquals("[Download, Pause, Stop, Rewind, Share]", menu(0));
		assertEquals("[Download & play, Download, Stream, Share]", menu(1));
		pick(0, "Rewind");
		// Under 1000 ms shows the position went back to the start, after about a second of
		// playback.
		assertTrue(player().getCurrentPosition() < 1000);
		pick(0, "Pause");
		assertTrue(player().isPaused());
		pick(0, "Stop");
		assertTrue(player().isStopped());

		pick(1, "Stream");
		// Streaming is checked too, since this pick must stream rather than download.
		waitFor(() -> player().isPlaying() && player().currentTrackIndex == 1 && player().isStreaming());
		idle(1000);

		String uri2 = PodcastHost.episodeUrl(2);
		// A stored position is set for an episode that is not playing, so rewind is seen clearing
		// the cache entry alone.
		cache().setPosition(uri2, 3000);
		pick(2, "Rewind");
		assertEquals(0, cache().getPosition(uri2));

		pick(2, "Download");
		waitFor(() -> cache().getStatus(uri2) == CacheItem.CacheStatus.DOWNLOADING);
		// The host sends an episode in about a second, less than a long press with its dialog may take
		// here: this menu is built and picked at once.
		ContextMenuBuilder quick = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(quick, 2);
		assertEquals("Cancel download", quick.getItem(0).getTitle().toString());
		// Two items: cancel download first, and one more that is not checked here.
		assertEquals(2, quick.size());
		activity.onContextItemSelected(quick.getItem(0));
		waitFor(() -> cache().getStatus(uri2) == CacheItem.CacheStatus.CANCELLED);
		// A cancelled download leaves no cached copy.
		assertFalse(cache().isCached(uri2));

		pick(2, "Download & play");
		// Download & play finishes the download before it plays, so the player ends up on the
		// local file.
		waitFor(() -> player().isPlaying() && player().currentTrackIndex == 2 && player().isPlayingLocal());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[Pause, Stop, Rewind, Delete download, Share]", menu(2));
		// the service saved where episode 1 was left, so its row offers Rewind
		assertEquals("[Download & play, Download, Stream, Rewind, Share]", menu(1));
		pick(2, "Pause");
		assertTrue(player().isPaused());
		pick(2, "Play");
		waitFor(() -> player().isPlaying() && player().currentTrackIndex == 2);
		// Play resumes where Pause left it
		assertTrue(player().getCurrentPosition() >= 1000);
		pick(2, "Stop");
		assertTrue(player().isStopped());
		// Stopped, with a local copy, the row offers Play and the delete item instead of the
		// download items.
		assertEquals("[Play, Delete download, Share]", menu(2));

		String path = cache().getPath(uri2);
		pick(2, "Delete download");
		// The toast is awaited first, then both the file and the cache entry are checked gone.
		waitFor(() -> activity.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(path).exists() || cache().isCached(uri2));

		pick(1, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to " + PodcastHost.episodeTitle(1)) && text.endsWith(PodcastHost.episodeUrl(1)));
	}

	@Test
	public void optionsMenuRefreshesStopsSetsRepeatGoesToTheTrackSharesAndOpensPreferences() {
		launch();
		// The options live on the appcompat toolbar used as the action bar and are fired with
		// performIdentifierAction, as a tap would fire them.
		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		menu.performIdentifierAction(R.id.share, 0);
		String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Listening to " + PodcastHost.episodeTitle(0) + " " + PodcastHost.episodeUrl(0), text);

		menu.performIdentifierAction(R.id.preferences, 0);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		int[] ids = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		for (int i = 0; i < ids.length; i++) {
			menu.performIdentifierAction(ids[i], 0);
			// (i + 1) % 3 maps 0, 1, 2 to 1, 2, 0, so single, all and off are expected to be
			// values()[1], [2] and [0]. Each choice is checked by name in the saved preference and
			// in the service's playlist.
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
			assertEquals(mode.name(), activity.getSharedPreferences("com.renrodor.podcast.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
			assertEquals(mode, player().getPlaylist().repeatMode);
		}

		MenuItem refresh = menu.findItem(R.id.refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		// The refresh item's action view stays expanded while the refresh runs and collapses when
		// it ends; the wait below uses that together with the second EXPANDED broadcast.
		assertTrue(refresh.isActionViewExpanded());
		waitFor(() -> sys.broadcasts(MANAGER + "PLAYLIST_EXPANDED").size() == 2 && !refresh.isActionViewExpanded());
		assertEquals(PodcastHost.episodeTitle(2), text(2, R.id.row_title));
		// the expanded list keeps the playing track as its current one
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast32965_Episode.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));

		menu.performIdentifierAction(R.id.stop, 0);
		// performIdentifierAction does not run the system, so sys.run comes before the stop is
		// checked.
		sys.run();
		assertTrue(player().isStopped());
	}

	@Test
	public void controlBarPlaysPausesStopsSkipsAndRepeatsAndShowsTheTime() {
		launch();
		assertEquals(View.GONE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
		SeekBar bar = activity.findViewById(R.id.seekbar);
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));
		// After 2000 ms of playback since launch, the bar and the label agree: progress 2000 shows
		// as 0:02, and the bar's max is the track duration.
		assertEquals(2000, bar.getProgress());
		assertEquals(player().getDuration(), bar.getMax());
		click(R.id.pause);
		assertTrue(player().isPaused());
		// paused: the time blinks and stops moving
		idle(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		idle(1500);
		// 2000 ms paused in all, yet the time still reads 0:02.
		assertEquals("0:02", text(R.id.time_current));
		click(R.id.play);
		waitFor(() -> player().isPlaying() && player().currentTrackIndex == 0);
		// three blink steps later the time would be hidden, were it still blinking
		idle(1500);
		// 2000 ms before the pause plus 1500 after resuming is 3500, shown as 0:03 because the
		// label drops the part second.
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		waitFor(() -> player().isPlaying() && player().currentTrackIndex == 1);
		// The bold title marks the current row, which moves from row 0 to row 1 after next.
		assertTrue(bold(1) && !bold(0));
		click(R.id.prev);
		waitFor(() -> player().isPlaying() && player().currentTrackIndex == 0);
		// a recreated screen's bar follows what already plays
		controller.recreate();
		activity = controller.get();
		// The first launch expanded the feed, so the recreated screen's load is the first LOADED
		// broadcast.
		waitFor(() -> sys.broadcasts(MANAGER + "PLAYLIST_LOADED").size() == 1);
		idle(2000);
		bar = activity.findViewById(R.id.seekbar);
		assertEquals(player().getDuration(), bar.getMax());
		// The new bar picks up the position of the track that kept playing across the recreate.
		assertTrue(bar.getProgress() >= 1000);
		click(R.id.stop);
		assertTrue(player().isStopped());

		// each tap on the repeat indicator moves to the next mode
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		for (int i = 0; i < toasts.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], player().getPlaylist().repeatMode);
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void rowsFollowTheCacheAndThePlayer() {
		launch();
		Set<String> seen = new HashSet<>();
		pick(1, "Download");
		waitFor(() -> {
			String status = text(1, R.id.row_status);
			// Every status seen while polling is kept, so the passing Downloading state can be
			// checked afterwards.
			seen.add(status);
			return status.equals("Downloaded");
		});
		assertTrue(seen.toString(), seen.contains("Downloading"));

		// an episode the host has not got: its download fails, and so does playing it
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		// The item is replaced through the adapter's own playlist, so the row and its menu use the
		// new uri.
		adapter.playlist.items.set(2, new AudioItem(AudioItem.Type.REMOTE, PodcastHost.BASE + "missing.wav", "Lost episode",
			"", "", 0, "", ""));
		pick(2, "Download");
		// The failed download is reported in a toast that carries the 404 status.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("404"));
		pick(2, "Stream");
		TextView trackTitle = activity.findViewById(R.id.track_title);
		// Streaming the same item fails too, and the control bar's title shows the error text with
		// the episode title.
		waitFor(() -> trackTitle.getText().toString().equals(activity.getString(R.string.error_playing, "Lost episode")));
	}

	// Starts the screen as the launcher does and waits for the list and track 0 playing.
	private void launch() {
		// The system is kept across launches in one test, so a second launch reuses it along with
		// its recorded broadcasts.
		if (sys == null) {
			sys = AndroidSystem.start();
		}
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Podcast32965.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.recycler);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == PodcastHost.EPISODES
			&& player().isPlaying() && !Podcast32965_PlaylistManager.isActive(activity));
	}

	private void waitFor(BooleanSupplier condition) {
		// runUntil returning false, when the condition does not hold within the 10000 limit, fails
		// the test.
		assertTrue(sys.runUntil(condition, 10000));
	}

	private AudioService player() {
		return sys.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return sys.service(AudioCacheService.class);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		sys.run();
	}

	private View row(int position) {
		// The list is measured and laid out at 480 by 800 so the layout manager has bound views
		// for the visible positions; before a layout, findViewByPosition finds none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	// The current track's title is bold.
	private boolean bold(int position) {
		TextView title = row(position).findViewById(R.id.row_title);
		// A null typeface counts as not bold.
		return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	// Long-presses the row and returns the shown context menu's items.
	private List<MenuItem> openMenu(int position) {
		// The long click must be handled; the menu then shows as an AlertDialog whose list adapter
		// holds the MenuItems.
		assertTrue(row(position).performLongClick());
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<MenuItem> result = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			// Every item's id is the row's position, so items are told apart only by title.
			assertEquals(position, item.getItemId());
			result.add(item);
		}
		return result;
	}

	private String menu(int position) {
		List<String> titles = new ArrayList<>();
		for (MenuItem item : openMenu(position)) {
			titles.add(item.getTitle().toString());
		}
		// The dialog is dismissed so that no menu is left open after reading it.
		ShadowDialog.getLatestDialog().dismiss();
		return titles.toString();
	}

	// Picks the item with that title from the row's context menu.
	private void pick(int position, String title) {
		List<MenuItem> items = openMenu(position);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTitle().toString().equals(title)) {
				// Clicks the item at the index found, through the shadow dialog, then runs the
				// system.
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
				sys.run();
				return;
			}
		}
		// A title the row does not offer fails the test, naming the row and the title.
		throw new AssertionError(title + " not offered on row " + position);
	}
}
