package com.renrodor.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (to be completed): plays the items of a playlist.
 */
public class AudioService extends Service {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public int playerType;
	public PlaybackState playbackState = PlaybackState.Stopped;
	public int currentTrackIndex = -1;

	public String getPlayAction() { return "com.renrodor.podcast.audio.action.PLAY"; }
	public String getPauseAction() { return "com.renrodor.podcast.audio.action.PAUSE"; }
	public String getStopAction() { return "com.renrodor.podcast.audio.action.STOP"; }
	public String getPrevAction() { return "com.renrodor.podcast.audio.action.PREV"; }
	public String getNextAction() { return "com.renrodor.podcast.audio.action.NEXT"; }

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setPlaylistDirty(boolean dirty) { }
	public int getPlayerType() { return playerType; }
	public PlaybackState getPlaybackState() { return playbackState; }
	public AudioItem getCurrentItem() { return null; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return 0; }
	public String getNowPlayingText() { return ""; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public void seekTo(int positionMillis) { }
	public boolean isActive() { return false; }
	public void setActive(boolean active) { }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isPrepared() { return false; }
	public boolean isStreaming() { return false; }
	public boolean isPlayingLocal() { return false; }

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioService>(this);
	}
}
