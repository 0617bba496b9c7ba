/*
 * Drives AudioService the way the screens do. setUp fills a Playlist with one remote item per host
 * episode and hands it to the service. Each test then sends action intents through send and checks
 * the broadcasts the system recorded, the state of the service and the playlist, and the player's
 * data source. send always calls sys.run after startService, so an action's effects are in place
 * when it returns. Time-driven behaviour, such as position reports, track ends and repeat, moves
 * on only when idle advances the main looper clock.
 */
package com.renrodor.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.renrodor.podcast.AudioService.PlaybackState;
import com.renrodor.podcast.CacheItem.CacheStatus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import podcasthost.PodcastHost;

/** Playback as the screens drive it: the playlist handed over, then the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefixes for broadcast actions and intent extras; extras() and the assertions join them to
	 * the short names.
	 */
	private static final String B = "com.renrodor.podcast.broadcast.";
	private static final String X = "com.renrodor.podcast.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidSystem sys;
	private AudioService audio;
	private Playlist playlist;

	@Before
	public void setUp() {
		sys = AndroidSystem.start();
		audio = sys.service(AudioService.class);
		sys.run();
		playlist = new Playlist.Builder(app).build();
		for (int i = 0; i < PodcastHost.EPISODES; i++) {
			playlist.items.add(item(PodcastHost.episodeUrl(i), PodcastHost.episodeTitle(i)));
		}
		audio.setPlaylist(playlist);
		// Matches the PLAYER_TYPE value that send puts in its intents; the first test reads it
		// back from a STATE_CHANGED broadcast.
		audio.playerType = 2;
	}

	private static AudioItem item(String uri, String title) {
		return new AudioItem(AudioItem.Type.REMOTE, uri, title, "", "", 0, "", "");
	}

	/** Sends an action as the screens do (index and seek only when >= 0) and lets the system run. */
	private void send(String action, int index, int seekTo) {
		Intent intent = new Intent("com.renrodor.podcast.audio.action." + action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 2);
		}
		if (seekTo >= 0) {
			intent.putExtra(X + "SEEK_TO", seekTo);
		}
		app.startService(intent);
		sys.run();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Object> extras(String broadcast, String extra) {
		List<Object> list = new ArrayList<>();
		for (Intent i : sys.broadcasts(B + broadcast)) {
			// Gives one entry per recorded broadcast, in the order sys.broadcasts lists them; a
			// broadcast without that extra gives null.
			list.add(i.getExtras().get(X + extra));
		}
		return list;
	}

	/** What the player was given to play. */
	private String source() {
		// Robolectric's shadow keeps the source as a DataSource object, and its private dataSource
		// field holds the uri or file path string the player was set to.
		return ReflectionHelpers.getField(shadowOf(audio.player).getDataSource(), "dataSource");
	}

	private void assertPlaying(int index, String source) {
		// Both service and playlist are checked because each keeps its own state and index, and
		// the two must agree.
		assertEquals(PlaybackState.Playing, audio.playbackState);
		assertEquals(PlaybackState.Playing, playlist.playbackState);
		assertEquals(index, audio.currentTrackIndex);
		assertEquals(index, playlist.getCurrentIndex());
		assertEquals(source, source());
	}

	@Test
	public void playsAnIndexStreamedThenTheDownloadedCopy() {
		String uri = PodcastHost.episodeUrl(1);
		AudioCacheService cache = sys.service(AudioCacheService.class);
		send("PLAY", 1, -1);

		// A first PLAY goes through Preparing before Playing, so the playing broadcast is the
		// second one, read at index 1 below.
		assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
		Intent state = sys.broadcasts(B + "STATE_CHANGED").get(1);
		assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
		assertEquals(playlist.getItem(1), state.getParcelableExtra(X + "CURRENT_ITEM"));
		assertEquals(Arrays.asList(1), extras("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(1, sys.broadcasts(B + "NOW_PLAYING_TEXT_CHANGED").size());
		assertEquals(PodcastHost.episodeTitle(1), audio.getNowPlayingText());
		assertPlaying(1, uri);
		assertTrue(audio.isStreaming());
		assertEquals(CacheStatus.STREAMING, cache.getStatus(uri));

		send("STOP", -1, -1);
		// The download starts only after STOP, so the second PLAY has to pick the cached file over
		// the stream.
		cache.download(uri, false, false);
		assertTrue(sys.runUntil(() -> cache.isCached(uri), 10000));
		send("PLAY", 1, -1);
		// The index is the same, but the player now gets the cached file's path instead of the
		// uri.
		assertPlaying(1, cache.getPath(uri));
		assertTrue(audio.isPlayingLocal());
		assertEquals(CacheStatus.PLAYING, cache.getStatus(uri));
	}

	@Test
	public void seeksPausesResumesAndStops() {
		send("PLAY", 2, 5000);
		assertEquals(5000, audio.getCurrentPosition());
		idle(2000);
		// 5000 plus 2000 ms of playback gives 7000, and the position broadcasts come at 6000 and
		// 7000, one for each second played after the seek.
		assertEquals(7000, audio.getCurrentPosition());
		assertEquals(Arrays.asList(6000, 7000), extras("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(PodcastHost.episodeUrl(2), extras("POSITION_CHANGED", "FILE").get(0));

		send("PAUSE", -1, -1);
		idle(3000);
		assertEquals(PlaybackState.Paused, playlist.playbackState);
		// Three seconds paused leave the position at 7000 and add no position broadcast.
		assertEquals(7000, audio.getCurrentPosition());
		assertEquals(2, sys.broadcasts(B + "POSITION_CHANGED").size());
		// The list screen's play button sends the current index again.
		send("PLAY", 2, -1);
		idle(1000);
		// PLAY with the current index resumes: 7000 + 1000 = 8000, not a restart from 0.
		assertEquals(8000, audio.getCurrentPosition());

		send("STOP", -1, -1);
		assertEquals(PlaybackState.Stopped, playlist.playbackState);
		// A stopped service reports -1 as its position.
		assertEquals(-1, audio.getCurrentPosition());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
	}

	@Test
	public void nextAndPreviousPlayTheNeighbours() {
		send("PLAY", 0, -1);
		send("NEXT", -1, -1);
		assertPlaying(1, PodcastHost.episodeUrl(1));
		send("PREV", -1, -1);
		assertPlaying(0, PodcastHost.episodeUrl(0));
		assertEquals(Arrays.asList(0, 1, 0), extras("TRACK_CHANGED", "TRACK_INDEX"));
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Seeking to 11000 and idling 1500 runs past the end; with 500 left over, 11000 + 1500 -
		// 500 puts that end at 12000 ms.
		send("PLAY", 2, 11000);
		idle(1500);
		assertPlaying(2, PodcastHost.episodeUrl(2));
		// A position of 500 on the same index shows the track started over rather than moving to
		// the next one.
		assertEquals(500, audio.getCurrentPosition());

		audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Called on the service directly, without an intent; the idle below still carries playback
		// to the end.
		audio.seekTo(11000);
		idle(1500);
		// Index 2 is the last track, so ALL_TRACKS wraps to 0.
		assertPlaying(0, PodcastHost.episodeUrl(0));

		audio.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2, 11000);
		idle(1500);
		assertEquals(PlaybackState.Stopped, playlist.playbackState);
		// With OFF, the end stops playback and leaves the index on the last track.
		assertEquals(2, audio.currentTrackIndex);
		// Neither the ONE_TRACK restart nor the plain seek added a TRACK_CHANGED; only starting 2,
		// wrapping to 0 and starting 2 again did.
		assertEquals(Arrays.asList(2, 0, 2), extras("TRACK_CHANGED", "TRACK_INDEX"));
	}

	@Test
	public void aPlayerErrorIsReportedAndStops() {
		send("PLAY", 0, -1);
		// Robolectric's shadow invokes the player's error listener as if the platform had reported
		// an unknown error with an I/O extra.
		shadowOf(audio.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

		assertEquals(Arrays.asList("Unable to play " + PodcastHost.episodeTitle(0)), extras("ERROR", "ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, playlist.playbackState);
		assertTrue(audio.isStopped());
		assertEquals(-1, audio.getCurrentPosition());
		// The failed episode is also marked ERROR in the cache service.
		assertEquals(CacheStatus.ERROR, sys.service(AudioCacheService.class).getStatus(PodcastHost.episodeUrl(0)));
	}
}
