package com.renrodor.podcast;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renrodor.podcast.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist the screens hand over with {@link #setPlaylist(Playlist)}, one at a
 * time, with {@link MediaPlayer}: the downloaded copy when {@link AudioCacheService} holds one, else
 * the uri streamed. Started with the PLAY, PAUSE, STOP, PREV and NEXT actions; tells the screens
 * what it does with broadcasts and keeps the cache status of the current item in step.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String EXTRA = "com.renrodor.podcast.extra.";
	private static final String BROADCAST = "com.renrodor.podcast.broadcast.";

	public int playerType;
	public PlaybackState playbackState = PlaybackState.Stopped;
	public int currentTrackIndex = -1;

	private Playlist playlist;
	// The item in hand (playing, paused or last played), null before the first PLAY
	private AudioItem currentItem;
	// Package-private so tests can reach the player's shadow
	MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	// Where to start once prepared, -1 for the start
	private int pendingSeek = -1;
	private boolean active;
	private AudioCache cache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (AudioCache) ((AudioServiceBinder<?>) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	// Sends and saves the position about once a second while playing
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing && prepared) {
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "FILE", currentItem.uri);
				intent.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
				sendBroadcast(intent);
				savePosition();
				handler.postDelayed(this, 1000);
			}
		}
	};

	public String getPlayAction() { return "com.renrodor.podcast.audio.action.PLAY"; }
	public String getPauseAction() { return "com.renrodor.podcast.audio.action.PAUSE"; }
	public String getStopAction() { return "com.renrodor.podcast.audio.action.STOP"; }
	public String getPrevAction() { return "com.renrodor.podcast.audio.action.PREV"; }
	public String getNextAction() { return "com.renrodor.podcast.audio.action.NEXT"; }

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the screens' playlist instance (they read its current index and playbackState). When it
	 * replaces another, the current track's index is looked up in it by uri.
	 */
	public void setPlaylist(Playlist playlist) {
		if (playlist != this.playlist && currentItem != null) {
			currentTrackIndex = playlist != null ? playlist.indexOf(currentItem.uri) : -1;
			if (currentTrackIndex != -1)
				playlist.setCurrentIndex(currentTrackIndex);
		}
		this.playlist = playlist;
		if (playlist != null)
			playlist.playbackState = playbackState;
	}

	/**
	 * The screens call this after handing over or adopting a playlist. The service holds their own
	 * instance and reads it at each action, so there is nothing to refresh.
	 */
	public void setPlaylistDirty(boolean dirty) {
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/** The item in hand; {@link AudioItem#empty()} before the first PLAY. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	/** In ms; -1 when there is no player. */
	public int getCurrentPosition() {
		if (player == null)
			return -1;
		return prepared ? player.getCurrentPosition() : Math.max(pendingSeek, 0);
	}

	/** In ms: the player's once prepared, else the item's own length, 0 when unknown. */
	public int getDuration() {
		if (prepared)
			return player.getDuration();
		return currentItem != null ? currentItem.duration * 1000 : 0;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** Seeks the track in hand; before it is prepared, the seek waits for it. */
	public void seekTo(int positionMillis) {
		if (prepared)
			player.seekTo(positionMillis);
		else if (player != null)
			pendingSeek = positionMillis;
	}

	/** Whether a track is in use: set by PLAY (and by the screens), cleared when playback stops. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean isPlayingLocal() {
		return player != null && !streaming;
	}

	@Override
	public void onCreate() {
		bindService(new Intent("com.renrodor.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous())
				startTrack(playlist.getCurrentIndex(), -1);
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.Trigger.MANUAL))
				startTrack(playlist.getCurrentIndex(), -1);
		}
		// START only brings the service up.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		cache = null;
	}

	/**
	 * PLAY of the track in hand seeks it (SEEK_TO) and resumes it when paused; PLAY of another index
	 * starts that item of the playlist.
	 */
	private void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
		int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;
		if (player != null && index == currentTrackIndex && item.isSameItem(currentItem)) {
			active = true;
			playlist.setCurrentIndex(index);
			if (seekTo >= 0)
				seekTo(seekTo);
			if (playbackState == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing, playingStatus());
				} else
					setState(PlaybackState.Preparing, null);
			}
		} else
			startTrack(index, seekTo);
	}

	private void pause() {
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			savePosition();
		}
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
			setState(PlaybackState.Paused, CacheStatus.PAUSED);
	}

	private void stop() {
		releasePlayer();
		active = false;
		setState(PlaybackState.Stopped, CacheStatus.STOPPED);
	}

	/** Stops what plays and prepares item index of the playlist, to start at seekTo ms (-1: the start). */
	private void startTrack(int index, int seekTo) {
		AudioItem item = playlist.getItem(index);
		if (playbackState != PlaybackState.Stopped)
			stop();
		boolean trackChanged = index != currentTrackIndex || !item.isSameItem(currentItem);
		String oldText = getNowPlayingText();
		currentTrackIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		active = true;
		if (trackChanged) {
			Intent intent = broadcast("TRACK_CHANGED");
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
			sendBroadcast(intent);
		}
		if (!ObjectUtils.equal(getNowPlayingText(), oldText))
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		pendingSeek = seekTo;
		try {
			setSource(item);
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		setState(PlaybackState.Preparing, null);
		player.prepareAsync();
	}

	private void setSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.assetFolder;
			AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} else if (item.isResource()) {
			player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + item.uri));
		} else {
			String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
			if (path != null && new File(path).exists()) {
				player.setDataSource(path);
			} else {
				player.setDataSource(item.uri);
				streaming = item.isRemote();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0)
			player.seekTo(pendingSeek);
		pendingSeek = -1;
		// A pause while preparing leaves it paused.
		if (playbackState == PlaybackState.Preparing) {
			player.start();
			setState(PlaybackState.Playing, playingStatus());
		}
	}

	/** The end of a track: the playlist's repeat mode picks the next one, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Played to the end, so it resumes from the start next time.
		if (cache != null)
			cache.setPosition(currentItem.uri, 0);
		if (playlist != null && playlist.next(Playlist.Trigger.TRACK_END))
			startTrack(playlist.getCurrentIndex(), -1);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** The player failed: ERROR with a message, then Stopped, the item's cache status ERROR. */
	private void fail() {
		releasePlayer();
		active = false;
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, currentItem.title));
		sendBroadcast(intent);
		setState(PlaybackState.Stopped, CacheStatus.ERROR);
	}

	/** Keeps the current item's resume position in the cache, which the screens' PLAY sends as SEEK_TO. */
	private void savePosition() {
		if (cache != null)
			cache.setPosition(currentItem.uri, player.getCurrentPosition());
	}

	private CacheStatus playingStatus() {
		return streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING;
	}

	/** Sets the state (mirrored in the playlist), the current item's cache status, and tells the screens. */
	private void setState(PlaybackState state, CacheStatus status) {
		if (cache != null && status != null && currentItem != null)
			cache.setStatus(currentItem.uri, status);
		if (state == playbackState)
			return;
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing)
			handler.postDelayed(positionUpdater, 1000);
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		pendingSeek = -1;
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
