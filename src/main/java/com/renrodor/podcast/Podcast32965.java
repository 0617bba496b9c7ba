/*
 * Shows one podcast's episode list and drives playback from it, bound to an audio playback service
 * and an audio download cache service. The playlist is either built straight from a bundled track
 * file or loaded and expanded by a playlist manager service. Loaded and expanded playlists come
 * back as broadcasts, and the manager hands the list over through a static setter and getter
 * rather than in the intent. Buttons, context menu entries and options items become start-service
 * intents. Four broadcast receivers, registered in onStart and unregistered in onStop, relay
 * cache, playback, ringtone and playlist events back into the list, seek bar and menus. The shared
 * fields playlist, audioService, cacheService, needsInitialSync and the binding flags tie these
 * paths together, and CacheRefreshTask reconciles cache records with the files on disk and the
 * live playback state.
 */
package com.renrodor.podcast;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast32965
	extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.OnItemContextMenuListener
{

	/**
	 * Created in onCreate. The layout manager also reads and writes the saved top position under
	 * the "listIndex" preference, so the list reopens where the user left it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so it holds for every instance. It gates the "download" and "download and play"
	 * context entries.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * The list on screen. It is replaced when the manager broadcasts PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED, and by the service's own instance when the connecting service already
	 * holds the same list.
	 */
	private Playlist playlist;

	/**
	 * Set in the audio ServiceConnection. It is cleared only in onDestroy, so code that runs after
	 * an unbind still null-checks it rather than relying on audioServiceBound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCache activeAudioLoader;

	/**
	 * True while track info dialog 2 is up. It is saved across recreation, and a true value makes
	 * onCreate load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the track info dialog's ScrollView. It is captured in onSaveInstanceState
	 * and reapplied by a post in onPrepareDialog, so the scroll is restored after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Filled by showTrackInfo and rendered by onPrepareDialog(2). A null or empty value hides that
	 * row's heading, line and text.
	 */
	String trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;

	/**
	 * Track whose info is being fetched while progress dialog 3 shows. It is parceled on save, so
	 * a recreated activity re-runs the fetch when the dialog is re-prepared.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and it is
	 * cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated once in onCreateDialog(2) and reused by every onPrepareDialog(2) and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Looked up in onStart and nulled in onStop. The progress poll, position broadcasts and
	 * followPlayback all do nothing while it is null.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	/**
	 * Index of this class in the activity_000_classes array, or -1. It picks the label used in
	 * share text when no track description is available.
	 */
	int activityIndex = -1;

	/**
	 * The sound-setting request that is waiting on a permission. The type is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the index is the playlist position. Both stay -1 when
	 * nothing is pending. They survive the confirm dialogs and the system settings screen, and
	 * each exit path resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private int cachedPosition = 0xDFFFFFFF, cachedDuration = 0xDFFFFFFF;

	/**
	 * Created lazily by setRepeatMode and reused, so repeated repeat-mode taps replace the shown
	 * text instead of queueing new toasts.
	 */
	private Toast toast = null;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * needRefreshAction keeps the refresh item in the options menu. progressActive remembers that
	 * a refresh spinner was requested before that menu item existed, and onCreateOptionsMenu
	 * replays it. Both are saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean progressActive;

	private int displayRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The Binding flag is true from bindService until onStop, and the Bound flag becomes true in
	 * onServiceConnected. Checking both stops onStart from binding twice and lets onStop unbind
	 * even before the connection has arrived.
	 */
	private boolean cacheServiceBound, cacheServiceBinding, audioServiceBound = false,
		audioServiceBinding = false;

	/**
	 * True only for a fresh launch. The first of updateAdapter or audioConnection that has both a
	 * playlist and a service consumes it, possibly starting track 0.
	 */
	private boolean needsInitialSync;

	/**
	 * Feature switches. The ringtone, notification and alarm context groups 1 to 3 act only if
	 * their flag is true. shareEnabled gates share group 4, and showShareAction pins the toolbar
	 * share item.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
		shareEnabled = true, showShareAction = true;

	/**
	 * Each receiver is non-null exactly while it is registered. onStart registers only null ones
	 * and onStop unregisters and nulls them, so registrations never pile up.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A live-stream URI for which isNewBadHtml returns false, so track info for it is shown empty
	 * instead of fetched. It is saved under the "LastBad7Html" key, and the restore key must match
	 * it.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistIsExpandable means the list comes from the playlist manager (load or expand) rather
	 * than the bundled builder. isRetainingInstance is true between
	 * onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean playlistIsExpandable, isRetainingInstance;

	/**
	 * Non-null only while the inflated menu keeps the refresh item. Spinner calls fall back to
	 * progressActive when it is null.
	 */
	private MenuItem refreshMenuItem;

	private int toolbarColor;

	/**
	 * Last status or error text shown in the track title view. It is saved and reapplied on
	 * recreation.
	 */
	private String statusText;

	/**
	 * Created on the main thread with the activity. Track info results and dialog removals are
	 * posted here so the dialog work happens outside the callback that produced it.
	 */
	private final Handler handler = new Handler();

	private boolean timeBlinkVisible = false;
	/**
	 * Used by AudioServiceReceiver while playback is paused. Its running flag prevents a second
	 * start, and its handler, task and interval drive the blinking.
	 */
	private BlinkRunner timeBlinker = new BlinkRunner(new Runnable()
	{

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Shows or hides the time from the flag, then flips the flag, so successive runs
				// alternate between visible and invisible.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}

	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and elapsed-time text. A
	 * position of -1 shows "0:00". Any other value, for example 65000 ms, goes to the seek bar and
	 * through TimeFormatter.formatMillis.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		public void run()
		{
			if (audioService != null)
			{
				if ((seekBar != null))
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						// The time view is found lazily and cached, because it can be absent from
						// the layout. A missing view is skipped rather than dereferenced.
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
						}
					}
					else
					{
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					// The poll re-posts itself only while the service is playing, so pausing or
					// stopping ends the chain. followPlayback starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * The latest refresh task. onStop cancels it, but a new task assigned here does not cancel the
	 * one it replaces.
	 */
	private CacheRefreshTask cacheRefreshTask;

	public Podcast32965()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32965_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability of the parent screen is decided by the shared static checker with the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the system write-settings screen launched by requestWriteSettingsPermission.
		// If the user granted access and a request is still pending, the storage check and sound
		// setting resume. Otherwise the pending request is dropped. Every code still reaches
		// super.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
					{
						ensureStorageAndSetSound(pendingPermissionType, pendingPermissionIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Transport buttons need a bound service. Play, pause and stop send the service's own
			// action strings to its class as start intents. With no service bound they fall
			// through and do nothing.
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this screen's playlist, even a null one, and starts
					// it at the list's current index, or at 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);
					startService(intent);

					return;
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}

			else if (id == R.id.prev)
			{
				// If the service holds this playlist, the service itself steps back and its
				// broadcasts update the list. Otherwise only the local selection moves and the
				// list redraws. Next works the same way, with a MANUAL trigger.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				}
			}

			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
				return;
			}

			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each. A null
				// playlist counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;

				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's no-position value, are ignored.
		if (position < 0)
		{
			return;
		}

		// Opens the episode detail for the tapped position. The playlist itself is not in the
		// intent; it travels through the manager's static setter. CLEAR_TOP reuses an existing
		// detail screen in the stack.
		Intent intent = new Intent(this, Podcast32965_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);

		Podcast32965_PlaylistManager.setPlaylist(playlist);

		// The launch is wrapped in an ActivityLauncher and handed to AdManager.showInterstitial,
		// which may put an interstitial ad in front of the detail screen.
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem;

		// Builds a per-track menu. The group id selects the action, for example 11
		// download-and-play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
		// rewind, 19 delete and 4 share. The item id carries the list position for
		// onContextItemSelected.
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}

		audioItem = playlist.getItem(position);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service only the share entry can appear, because every playback
		// and download entry depends on cache status.
		if (cacheService != null)
		{
			boolean currentTrackWasTapped;
			CacheItem.CacheStatus status;

			// A track is "not downloaded" when it is remote, not a local file and not in the
			// cache. Those tracks get download and stream entries. Local or cached tracks take the
			// play/delete branch below.
			boolean notDownloaded = ((audioItem != null) && audioItem.isRemote()
			&& !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri));

			if (notDownloaded)
			{
				if (downloadOptionsEnabled)
				{
					status = cacheService.getStatus(audioItem.uri);
					// Download entries appear only while the cache has no queued, downloading,
					// downloaded or playing record for the URI. "Download and play" is also hidden
					// while the track streams.
					if ((status != CacheItem.CacheStatus.QUEUED)
					&& (status != CacheItem.CacheStatus.DOWNLOADING)
					&& (status != CacheItem.CacheStatus.DOWNLOADED)
					&& (status != CacheItem.CacheStatus.PLAYING))
					{
						if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11,
							position,
							0,
							R.string.audio_context_menu_download_and_play);
						}
						menu.add(12,
						position,
						0,
						R.string.audio_context_menu_download);
					}
				}

				if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13,
					position,
					0,
					R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered unless the track is already streaming, downloading, downloaded
				// or playing, so a queued track can still be streamed.
				status = cacheService.getStatus(audioItem.uri);
				if ((status != CacheItem.CacheStatus.STREAMING)
				&& (status != CacheItem.CacheStatus.DOWNLOADING)
				&& (status != CacheItem.CacheStatus.DOWNLOADED)
				&& (status != CacheItem.CacheStatus.PLAYING))
				{
					menu.add(14,
					position,
					0,
					R.string.audio_context_menu_stream);
				}

				// True only when the service holds this same playlist and the tapped row is its
				// current index. Only then do pause and stop apply.
				currentTrackWasTapped = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position));

				if (currentTrackWasTapped && audioService.isPlaying())
				{
					menu.add(16,
					position,
					0,
					R.string.audio_context_menu_pause);
				}

				// Stop is shown for the current track while it is playing or paused, and rewind
				// while its position is past 0. For any other track, rewind is shown when the
				// cache keeps a resume position, for example 12000 ms.
				if (currentTrackWasTapped && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17,
					position,
					0,
					R.string.audio_context_menu_stop);

					if ((audioService != null) && (audioService.getCurrentPosition() > 0))
					{
						menu.add(18,
						position,
						0,
						R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getPosition(audioItem.uri) > 0)
				{
					menu.add(18,
					position,
					0,
					R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				currentTrackWasTapped = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position));

				// This branch reads the playlist's own playbackState, which syncServicePlaylist
				// copies from the service, rather than asking the service.
				AudioService.PlaybackState currentTrackState =
				playlist.playbackState;

				// Play is offered for every track except the current one while it is Playing.
				// Pause appears for Playing or Preparing, and stop for any state but Stopped.
				if (!currentTrackWasTapped || (currentTrackState != AudioService.PlaybackState.Playing))
				{
					menu.add(15,
					position,
					0,
					R.string.audio_context_menu_play);
				}

				if (currentTrackWasTapped)
				{
					if ((currentTrackState == AudioService.PlaybackState.Playing)
					|| (currentTrackState == AudioService.PlaybackState.Preparing))
					{
						menu.add(16,
						position,
						0,
						R.string.audio_context_menu_pause);
					}

					if (currentTrackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(17,
						position,
						0,
						R.string.audio_context_menu_stop);
					}

					if ((audioService != null) && (audioService.getCurrentPosition() > 0))
					{
						menu.add(18,
						position,
						0,
						R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getPosition(audioItem.uri) > 0)
				{
					menu.add(18,
					position,
					0,
					R.string.audio_context_menu_rewind);
				}

				// Delete is offered only when the cache holds the file.
				if ((audioItem != null) && cacheService.isCached(audioItem.uri))
				{
					menu.add(19,
					position,
					0,
					R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled)
		{
			menu.add(4,
			position,
			0,
			R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupID, itemID;
		boolean result = true;
		AudioItem audioItem;
		Intent msg;

		groupID = item.getGroupId();
		itemID = item.getItemId();

		// Entries without a position id are not this screen's per-track entries and go straight to
		// the base class.
		if (itemID == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (groupID)
		{
			case 12:
			{
				// Download without autoplay. Live streams are never downloaded. A bound cache
				// service queues the download directly; otherwise the cache service is started
				// with a DOWNLOAD intent carrying the same URI and autoplay flag.
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemID);

					if ((audioItem != null) && audioItem.isRemote())
					{
						if (!audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
								intent.putExtra("com.renrodor.podcast.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
			break;

			case 11:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemID);

					if ((audioItem != null) && audioItem.isRemote())
					{
						if (!audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Same as group 12, but with autoplay true, so a later DOWNLOADED
								// or ALREADY_IN_CACHE broadcast starts playback.
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
								intent.putExtra("com.renrodor.podcast.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
			}
			break;

			case 13:
			{
				if ((playlist != null) && (cacheService != null))
				{
					audioItem = playlist.getItem(itemID);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			// Stream and play both go through playTrack. The service decides whether to stream or
			// play the cached file.
			case 14:
			case 15:
			{
				playTrack(itemID);
			}
			break;

			case 16:
			{
				if (audioService != null)
				{
					// Pause and stop act only when the row is the service's current track in this
					// playlist. The playlist is also marked dirty so the service republishes its
					// state.
					if ((playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemID))
					{
						audioService.playerType = 2;
						audioService.setPlaylistDirty(true);
						msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(msg);
					}
				}
			}
			break;

			case 17:
			{
				if (audioService != null)
				{
					if ((playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemID))
					{
						audioService.playerType = 2;
						audioService.setPlaylistDirty(true);
						msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(msg);
					}
				}
			}
			break;

			case 18:
			{
				// Rewind on the current track seeks the service to 0 and clears the cached resume
				// position. On any other track only the cached position is cleared, which needs a
				// bound cache service. The list redraws only if something was rewound.
				if ((audioService != null) && (playlist != null))
				{
					boolean rewound = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemID))
					{
						audioService.playerType = 2;
						audioService.setPlaylistDirty(true);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(itemID), 0);
						}
						rewound = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(itemID), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemID);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							// Deletes through the bound cache service, or by starting it with a
							// DELETE intent. The DELETED broadcast then shows a toast.
							cacheService.deleteFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
							intent.putExtra("com.renrodor.podcast.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			case 6:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemID);
					if (audioItem != null)
					{
						// Remembers the track and shows progress dialog 3. Its onPrepareDialog
						// starts the actual fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;

			case 4:
			{
				if (shareEnabled)
				{
					msg = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(itemID);
						if (audioItem != null)
						{
							String title = formatTrackDescription(audioItem);

							// A share with an empty formatted description falls back to "listening
							// to" followed by this screen's label.
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to,
								ActivityLabels.getLabel(this,
								activityIndex));
							}

							msg = new Intent(android.content.Intent.ACTION_SEND);
							msg.setType("text/plain");
							msg.putExtra(android.content.Intent.EXTRA_TEXT,
							title);
						}
						else
						{
							Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (msg != null)
					{
						startActivity(msg);
					}
				}
			}
			break;

			case 1:
			{
				// Setting a sound needs WRITE_SETTINGS first, which only API 23+ can deny, and
				// then storage permission. The type numbers 1, 2 and 3 become both the pending
				// type and the permission request code.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						ensureStorageAndSetSound(1, itemID);
					}
					else
					{
						requestWriteSettingsPermission(1, itemID);
					}
				}
			}
			break;

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						ensureStorageAndSetSound(2, itemID);
					}
					else
					{
						requestWriteSettingsPermission(2, itemID);
					}
				}
			}
			break;

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						ensureStorageAndSetSound(3, itemID);
					}
					else
					{
						requestWriteSettingsPermission(3, itemID);
					}
				}
			}
			break;

			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// True when a track-info fetch was running at save time. It forces a zero-age playlist
		// load so the item can be found in fresh data.
		boolean asyncReload = false;

		setToolbarTitle(R.string.Podcast32965_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this screen's position in activity_000_classes by full class name, for example
		// prefix "com.renrodor.podcast." plus "Podcast32965". It stays -1 if the class is
		// not listed. The share fallback title uses this index.
		if (activityIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

			String activityClassName = getClass().getName();

			int i, activityIndex = -1;
			i = 0;
			String prefix = getPackageName() + ".";

			for (String baseClassName : classNames)
			{
				String className = prefix + baseClassName;

				if (activityClassName.equals(className))
				{
					activityIndex = i;
					break;
				}

				i++;
			}

			this.activityIndex = activityIndex;
		}

		if (savedInstanceState != null)
		{
			// Restores state saved by onSaveInstanceState. The keys must stay in step with the
			// ones written there.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			asyncReload = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated activity keeps whatever is already playing. Only a fresh launch may start
		// track 0 on its own.
		needsInitialSync = (savedInstanceState == null);

		// When the manager service is idle, an expandable list is requested from it, and a bundled
		// list is built synchronously. When it is busy, its broadcast will deliver the list, so
		// this code only restores the refresh flag and spinner.
		if (!Podcast32965_PlaylistManager.isActive(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// The allowance is one day (86,400,000 ms), or 0 while track info is
				// shown or was being fetched.
				long maxAgeMillis = ((!showingTrackInfo && !asyncReload) ? DateUtils.DAY_IN_MILLIS : 0);
				// Sends LOAD. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
				// which triggers a full refresh.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.fileName = "Podcast32965/podcast_playlist_822830_713938_32965";
				// loadTracks reads the bundled track file and returns the builder that is
				// configured and built, so the adapter can be filled at once.
				Playlist.Builder loadedBuilder = builder.loadTracks(this);
				loadedBuilder.ordering = Playlist.Ordering.MANUAL;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.detailActivityClassName = "com.renrodor.podcast.Podcast32965_Episode";
				playlist = loadedBuilder.build();

				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistIsExpandable;
			}

			if (Podcast32965_PlaylistManager.isExpanding(this))
			{
				// An expansion already running shows the spinner. It is queued through
				// progressActive until the menu exists.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so a recreated
		// activity does not reopen it.
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}

				})
				.create();
			case 3:
			{
				// Dialog 3 is the indeterminate "getting track info" spinner. Cancelling it aborts
				// the fetch and removes the managed dialog so the next showDialog(3) builds it
				// fresh.
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}

				});

				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon when showShareAction is set; otherwise
		// it is removed from the menu.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested earlier
		// through progressActive is started once the item is available.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a pending fetch from posting into a destroyed activity and drops the service
		// reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int itemID;

		// Items that leave result false, including both shuffle entries, fall through to the base
		// class.
		itemID = item.getItemId();

		Intent intent;

		switch (itemID)
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
			}
			break;

			case R.id.shuffle_mode_off:
			{
				result = false;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				result = false;
			}
			break;

			case R.id.goto_current_track:
			{
				int currentTrack;

				currentTrack = -1;
				// "Go to current track" opens the detail screen only when the service holds this
				// playlist with a current index. Otherwise a toast reports there is none.
				if ((playlist != null) && (audioService != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						currentTrack = playlist.getCurrentIndex();
					}
				}

				if ((currentTrack != -1))
				{
					intent = new Intent(this, Podcast32965_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);

					Podcast32965_PlaylistManager.setPlaylist(playlist);

					startActivity(intent);
				}
				else
				{
					Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.share:
			{
				String title = null;
				String text = "";
				AudioItem audioItem;

				// With an active service, the share text is "listening to <now playing>" followed
				// by a space and the current URI. The now-playing part is skipped when it is empty
				// or equals the no_track string. Without an active service, the current playlist
				// item's description is used, and then this screen's label.
				if ((audioService != null) && audioService.isActive())
				{
					title = audioService.getNowPlayingText();
					if ((title != null)
					&& (title.length() > 0)
					&& !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = formatTrackDescription(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
					ActivityLabels.getLabel(this,
					activityIndex));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
				text);

				startActivity(intent);

				break;
			}
			case R.id.refresh:
				// The position is saved before the refresh so updateAdapter can scroll back to it
				// when the new list arrives.
				saveListPosition();
				refreshPlaylist();
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			default:
				result = false;
		}

		return result ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The top visible row, playback state and current index are written on every pause, so
		// they survive the screen being left or killed.
		saveListPosition();
		isRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Case 2 fills the track info dialog from the trackInfo fields. Each metadata row's
		// heading, line and text are shown only for a non-empty value, and the title falls back to
		// a "no title" string.
		switch (id)
		{
			case 2:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = null;

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					boolean haveMetaData;

					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title)));
					}

					haveMetaData = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
					if (haveMetaData)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					haveMetaData = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
					if (haveMetaData)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					haveMetaData = (trackInfoYear != null) && (trackInfoYear.length() > 0);
					if (haveMetaData)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					haveMetaData = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
					if (haveMetaData)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					haveMetaData = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
					if (haveMetaData)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog lays out its new
								// text. An immediate scrollTo could be clamped by the old content
								// height.
								scrollView.post(new Runnable()
								{

									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
			{
				// Case 3 starts the fetch for the pending item. Live streams use ShoutcastInfoTask
				// unless their URI equals lastBadHtml, which gets empty info. Bundled assets use
				// AssetTrackInfoTask, and any other track uses RemoteTrackInfoTask. Every listener
				// ends in showTrackInfo.
				final AudioItem audioItem = pendingTrackInfoItem;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{

								@Override
								public void onTrackInfoReady(TrackInfo trackInfo)
								{
									showTrackInfo(audioItem, trackInfo);
								}

							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoTask = task;

							task.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					}
					else
					{
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{

							@Override
							public void onTrackInfoReady(TrackInfo trackInfo)
							{
								showTrackInfo(audioItem, trackInfo);
							}

						};

						if (audioItem.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;

							try
							{
								// An asset path is prefixed with the playlist's asset folder when
								// one is set, for example folder "audio" and URI "a.mp3" give
								// "audio/a.mp3".
								String assetsDir = playlist.assetFolder;
								String assetName = audioItem.uri;
								if ((assetsDir != null) && !"".equals(assetsDir))
								{
									assetName = assetsDir + "/" + audioItem.uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{

										@Override
										public void run()
										{
											removeDialog(3);
										}

									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask streamedTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = streamedTask;

							streamedTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							removeDialog(3);
						}

					});
				}
			}
			break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is visible only when the service holds this playlist and it has a
		// current index. Service connects and playlist loads invalidate the menu so this runs
		// again.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean enabled = false;
			if ((playlist != null) && (audioService != null))
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						enabled = true;
					}
				}
			}
			gotoItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		// Codes 1 to 3 are the storage requests from ensureStorageAndSetSound. On a grant, the
		// pending track is set as ringtone, notification or alarm. The pending request is cleared
		// afterwards in every case, including a denial.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the screen returns, an already expanded list is refreshed again and a saved one is
		// reloaded if it is under a day old.
		if (playlistIsExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Podcast32965_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// the flag.
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is up. Otherwise no offset is
		// written, and the restore defaults to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Order matters: the player type and seek bar are read before binding, so a quick
		// onServiceConnected can already drive the seek bar.
		playerType = PodcastPreferences.getPlayerType(this);

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		bindAudioService();

		IntentFilter filter;

		if (!cacheServiceBound && !cacheServiceBinding)
		{
			// The cache service is bound with its START action. Its connection requests this
			// screen's cache file, whose LOADED broadcast starts a refresh.
			cacheServiceBinding = true;

			Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.START",
			null,
			this,
			AudioCacheService.class);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			// Cache events: download finished or already cached (for autoplay), status change
			// (redraw), deletion, loaded file, cancel and error.
			filter = new IntentFilter("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.renrodor.podcast.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.renrodor.podcast.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.renrodor.podcast.AudioCache.broadcast.DELETED");
			filter.addAction("com.renrodor.podcast.AudioCache.broadcast.LOADED");
			filter.addAction("com.renrodor.podcast.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.renrodor.podcast.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.renrodor.podcast.broadcast.STATE_CHANGED");
			filter.addAction("com.renrodor.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renrodor.podcast.broadcast.POSITION_CHANGED");
			filter.addAction("com.renrodor.podcast.broadcast.TRACK_CHANGED");
			filter.addAction("com.renrodor.podcast.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.renrodor.podcast.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renrodor.podcast.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			filter = new IntentFilter("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving it.
		if (playlistIsExpandable)
		{
			boolean keepPlaylist = Podcast32965_PlaylistManager.isSaving(this);
			if (!keepPlaylist)
			{
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter drops its cache reference before the cache service is unbound, so list binds
		// do not use a disconnected service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setAudioCache(null);
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so they are looked up again after the next onStart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		// A white swatch is ignored, and the previous toolbar color is kept.
		if (color != Color.WHITE)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Installs or refreshes the adapter for the current playlist and cache, scrolls to the saved
	 * "listIndex" row, and runs the initial sync if pending.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
			new PlaylistAdapter(this,
			this,
			this,
			playlist,
			cacheService));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setAudioCache(cacheService);
				}
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int topIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topIndex);
			}
		}

		// Initial sync on a fresh launch. If the service is stopped, or paused while holding a
		// different playlist, track 0 starts playing. The flag is cleared either way, and
		// audioConnection runs the same check when the service arrives later.
		if (needsInitialSync && (playlist != null) && (audioService != null))
		{
			boolean currentTrackWasTapped = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playbackStarted = audioService.isStopped();
			boolean wasPlaying = audioService.isPaused() && !currentTrackWasTapped;
			if (playbackStarted || wasPlaying)
			{
				playTrack(0);
			}
			needsInitialSync = false;
		}
	}

	/**
	 * Selects the track, then sends PLAY for it. If the adapter's playlist has no item there,
	 * nothing is sent, although the index was already moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
		{
			PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
			if (audioAdapter != null)
			{
				if (audioAdapter.playlist != null)
				{
					selectedItem = audioAdapter.playlist.getItem(trackIndex);
				}
			}
		}

		if (selectedItem == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistDirty(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", trackIndex);
			// Resumes where the cache last left the track. For example, a stored 42000 ms becomes
			// SEEK_TO 42000, and a negative position is left out.
			if (cacheService != null)
			{
				int seekTo = cacheService.getPosition(selectedItem.uri);

				if (seekTo >= 0)
				{
					intent.putExtra("com.renrodor.podcast.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			// Nulling the title view makes the next status update look it up again.
			trackTitleView = null;

			// The PLAY intent doubles as the bind intent when no bind is in place, so the activity
			// reconnects to the service it just started.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Background pass over the playlist. It marks downloads whose files are gone as not
	 * downloaded, starts queued downloads on Wi-Fi, resets stale playing or streaming states, and
	 * records the live state of the current track. It returns whether anything changed.
	 */
	final class CacheRefreshTask
		extends
			AsyncTask
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean dirty = false;

			if ((playlist != null) && (cacheService != null))
			{
				// Storage counts as readable when mounted, even read-only. If it is not, every
				// downloaded record is marked as not downloaded, because no file can be found.
				String state = Environment.getExternalStorageState();
				boolean storageOK = Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean wifiOK;

				wifiOK = NetworkUtils.isWifiConnected();

				String currentFileName = null;
				if (audioService != null)
				{
					boolean currentTrackWasTapped;
					AudioItem audioItem, currentItem;
					int n;

					currentTrackWasTapped = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the comparison target is
					// AudioItem.empty(), and the current-item branch below is skipped anyway
					// because currentTrackWasTapped is false.
					currentItem = currentTrackWasTapped ? audioService.getCurrentItem() : AudioItem.empty();

					n = playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
						{
							break;
						}

						audioItem = playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						currentFileName = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameItem(currentItem);

						if (cacheService.isKnown(currentFileName))
						{
							CacheItem cacheItem = cacheService.getItem(currentFileName);

							boolean downloaded = cacheItem.downloaded;
							if (downloaded)
							{
								boolean fileExists = storageOK && cachedFileExists(currentFileName);

								if (!fileExists)
								{
									cacheService.setDownloaded(currentFileName, false);
									dirty = true;
								}
							}

							CacheItem.CacheStatus status = cacheItem.status;

							// On Wi-Fi, queued remote non-live tracks start downloading. A PLAYING
							// or STREAMING status on any track that is not the service's current
							// one is stale and becomes STOPPED.
							if (wifiOK && (status == CacheItem.CacheStatus.QUEUED))
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
									cacheService.download(audioItem.uri, false, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING)
							|| (status == CacheItem.CacheStatus.STREAMING))
							{
								if (!currentTrackWasTapped || !isCurrentItem)
								{
									cacheService.setStatus(currentFileName, CacheItem.CacheStatus.STOPPED);
									dirty = true;
								}
							}
						}

						// The current track's status mirrors the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. Because these writes always set
						// dirty, a refresh with something playing always redraws.
						if (currentTrackWasTapped && isCurrentItem)
						{
							boolean isPlaying = audioService.isPlaying();
							boolean isPaused = !isPlaying &&
								audioService.isPaused();

							if (isPlaying)
							{
								if (audioService.isStreaming())
								{
									cacheService.setStatus(currentFileName, CacheItem.CacheStatus.STREAMING);
								}
								else
								{
									cacheService.setStatus(currentFileName, CacheItem.CacheStatus.PLAYING);
								}
								dirty = true;
							}
							else if (isPaused)
							{
								cacheService.setStatus(currentFileName, CacheItem.CacheStatus.PAUSED);
								dirty = true;
							}
						}
					}
				}
				else
				{
					// With no playback service, only the missing-file check runs.
					int n = playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						currentFileName = audioItem.uri;

						if (cacheService.isKnown(currentFileName))
						{
							CacheItem cacheItem = cacheService.getItem(currentFileName);

							boolean downloaded = cacheItem.downloaded;
							if (downloaded)
							{
								boolean fileExists = storageOK && cachedFileExists(currentFileName);

								if (!fileExists)
								{
									cacheService.setDownloaded(currentFileName, false);
									dirty = true;
								}
							}
						}
					}
				}
			}

			return dirty;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast and unboxing hold. A cancelled
			// task skips the redraw.
			Boolean dirty = (Boolean) result;

			if (!isCancelled() && dirty.booleanValue())
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class AudioServiceReceiver
		extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the bound service holds this playlist, so events from
			// another screen's playback leave this list alone.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.renrodor.podcast.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renrodor.podcast.extra.STATE");

				// Paused blinks the elapsed time; playing or stopped shows it steadily, and playing
				// polls the position again.
				boolean playing = AudioService.PlaybackState.Playing.name().equals(state);
				if (AudioService.PlaybackState.Paused.name().equals(state))
				{
					if (!timeBlinker.running)
					{
						timeBlinker.running = true;
						// Blinking starts only once. The running flag stops a second Paused
						// broadcast from posting a duplicate task.
						timeBlinker.handler.postDelayed(timeBlinker.task, timeBlinker.interval);
					}
				}
				else if (playing || AudioService.PlaybackState.Stopped.name().equals(state))
				{
					timeBlinker.running = false;
					timeBlinker.handler.removeCallbacks(timeBlinker.task);
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				if (playing)
				{
					followPlayback();
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renrodor.podcast.broadcast.POSITION_CHANGED".equals(action))
			{
				if ((seekBar != null))
				{
					// A position update without the extra reads as 0.
					int position = intent.getIntExtra("com.renrodor.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			else if ("com.renrodor.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.renrodor.podcast.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renrodor.podcast.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.renrodor.podcast.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Service errors replace the track title text and are remembered for
					// recreation.
					setStatusText(error);
				}
			}
		}

	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the current one, a
	 * failed load triggers an expand, and an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();

			if ("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced, so it compares the service's list with the
				// old one. It is true when the service has no list or the same list, and then the
				// service is given the new instance.
				boolean wasPlaying = (audioService != null)
				&& (audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast32965_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					// Repeat is reset to OFF and shuffle to getShuffleMode on every loaded list,
					// whatever the saved file held.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					// The loaded list is saved back. After an expand no save is sent here, because
					// refreshPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			}
			else if ("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null)
				&& (audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast32965_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			}
			else if ("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.renrodor.podcast.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf needs the extra to hold an exact PlaylistStatus name. Only
					// ERROR_EXPANDING has a visible effect: it hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Registered so the ringtone service's broadcasts have a receiver on this screen. Both actions
	 * are received and left without effect.
	 */
	public class SetRingtoneReceiver
		extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renrodor.podcast.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renrodor.podcast.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	/**
	 * Applies cache events: status changes redraw the list, finished or already-cached downloads
	 * with autoplay start playback, deletions and errors show toasts, and this screen's loaded
	 * cache file triggers a refresh pass.
	 */
	public class AudioCacheServiceReceiver
		extends
			BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renrodor.podcast.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.renrodor.podcast.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String key = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					int index = -1;

					if (playlist != null)
					{
						index = playlist.indexOf(key);
					}

					// Only URIs in this playlist act. The service gets this list first, so
					// TRACK_INDEX refers to the right list.
					if (index != -1)
					{
						if (intent.getBooleanExtra("com.renrodor.podcast.extra.AUTOPLAY", false))
						{
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setPlaylistDirty(true);
							}

							// Uses the literal PLAY action and the AudioService class because
							// audioService may be null here. bindAudioService then reconnects if
							// needed.
							Intent msg = new Intent("com.renrodor.podcast.audio.action.PLAY",
							null,
							Podcast32965.this,
							AudioService.class);
							msg.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", index);
							msg.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);

							startService(msg);

							bindAudioService();
						}
					}
				}
			}

			else if ("com.renrodor.podcast.AudioCache.broadcast.DELETED".equals(action))
			{
				String key = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (playlist != null))
				{
					if (playlist.indexOf(key) != -1)
					{
						Toast.makeText(Podcast32965.this,
						R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG).show();
					}
				}
			}

			else if ("com.renrodor.podcast.AudioCache.broadcast.LOADED".equals(action))
			{
				String key = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				// Only this screen's cache file, the one requested in cacheConnection, starts a
				// refresh. Other screens' LOADED broadcasts are ignored.
				if ((key != null) && key.equals("Podcast32965_cache.dat"))
				{
					cacheRefreshTask = new CacheRefreshTask();
					cacheRefreshTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			else if ("com.renrodor.podcast.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}

			else if ("com.renrodor.podcast.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.renrodor.podcast.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0))
				{
					Toast.makeText(Podcast32965.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			AudioServiceBinder binder = (AudioServiceBinder) rawBinder;

			// The binder holds a reference to the service. get() can yield null, which is why
			// every use below checks audioService.
			audioService = (AudioService) binder.serviceRef.get();

			audioServiceBound = true;

			// Already playing (after a restart): the seek bar follows it, as on a Playing broadcast.
			if ((audioService != null) && audioService.isPlaying())
			{
				followPlayback();
			}

			if ((playlist != null) && (audioService != null))
			{
				// If the service already holds a non-empty copy of this list, that instance is
				// adopted with its current index and state, and the adapter switches to it. If the
				// service has no list or an empty one, it receives this screen's list. A different
				// non-empty list is left alone.
				Playlist newPlaylist = audioService.getPlaylist();

				if ((newPlaylist != null) && (newPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistDirty(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistDirty(true);
				}

				// A fresh connection may mean playback state changed while the screen was away, so
				// the cache records are reconciled again.
				cacheRefreshTask = new CacheRefreshTask();
				cacheRefreshTask.execute();

				// The initial sync runs here or in updateAdapter, whichever first has both a
				// playlist and a service, and clearing the flag stops it from running twice. Like
				// updateAdapter, it starts track 0 only when the service is stopped, or paused on a
				// different playlist.
				if (needsInitialSync)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					needsInitialSync = false;
				}
			}

			// The "go to current track" item depends on the service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes, and audioService keeps its last value until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The cache service returns the same binder type as the audio service, so the same
			// cast and serviceRef lookup apply.
			AudioServiceBinder binder = (AudioServiceBinder) rawBinder;

			cacheService = (AudioCacheService) binder.serviceRef.get();

			cacheServiceBound = true;

			// Asks the service to load this screen's cache file. Its LOADED broadcast starts a
			// second refresh once the records are in memory.
			cacheService.requestCacheFile("Podcast32965_cache.dat");

			// Marking the service's playlist dirty after the cache arrives lets it republish state
			// that now includes cache status.
			if ((audioService != null) && (playlist != null))
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setPlaylistDirty(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setAudioCache(cacheService);
			}

			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The adapter stops using the cache service once the connection drops.
			activeAudioLoader = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setAudioCache(null);
			}
		}
	};

	/** Sizes the seek bar to the playing track and (re)starts the progressUpdater poll. */
	private void followPlayback()
	{
		if (seekBar != null)
		{
			// The seek bar's max is the duration, so positions in ms map straight onto it.
			// Removing the callback first keeps a single one-second poll chain.
			seekBar.setMax(audioService.getDuration());
			seekBar.removeCallbacks(progressUpdater);
			seekBar.post(progressUpdater);
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the bound service holds this playlist, whether it is playing, paused or
		// stopped.
		AudioService service = audioService;
		Playlist list = playlist;
		return (service != null)
			&& (list != null)
			&& playlist.isSamePlaylist(service.getPlaylist());
	}

	private void bindAudioService()
	{
		// Binds with the START action and the same player type that play commands use.
		// BIND_AUTO_CREATE creates the service if it is not already running.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			Intent startIntent =
			new Intent("com.renrodor.podcast.audio.action.START", null, Podcast32965.this, AudioService.class);

			startIntent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Hands a newly loaded or expanded list to the service, keeping its current track. If the
	 * service has no list, the new list goes straight over. If the service's list differs from the
	 * current one, a different source list is left alone, and a same-source list has its current
	 * track carried into the new list first. Playback state is copied from the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.initialize();

				// field-by-field comparison of the service's playlist with the current one
				Playlist current = playlist;
				boolean samePlaylist = true;
				if (current != oldPlaylist)
				{
					// instanceof is false only for null, so a missing current playlist counts as
					// different.
					if (current instanceof Playlist)
					{
						if (!ObjectUtils.equal(oldPlaylist.ordering, current.ordering)
						|| !ObjectUtils.equal(oldPlaylist.name, current.name)
						|| !ObjectUtils.equal(oldPlaylist.sourceFile, current.sourceFile)
						|| !ObjectUtils.equal(oldPlaylist.assetFolder, current.assetFolder)
						|| !ObjectUtils.equal(oldPlaylist.shuffleMode, current.shuffleMode)
						|| !ObjectUtils.equal(oldPlaylist.sortKey, current.sortKey)
						|| !ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode)
						|| !ObjectUtils.equal(oldPlaylist.tag, current.tag)
						|| !ObjectUtils.equal(oldPlaylist.items, current.items)
						|| !ObjectUtils.equal(oldPlaylist.detailClassName, current.detailClassName))
						{
							samePlaylist = false;
						}
					}
					else
					{
						samePlaylist = false;
					}
				}

				if (!samePlaylist)
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						// A different source list: the service keeps its own playlist and this
						// method changes nothing.
						return;
					}

					// The old index is kept when it still points at the service's current item.
					// Otherwise the item is searched in the new list by equals and then by URI.
					// For example, a current item that now sits at position 5 gives index 5, and
					// an item that is not found gives -1, which is not applied.
					int currentTrack = oldPlaylist.getCurrentIndex();
					boolean restart = (currentTrack != -1)
					&& AudioItem.areSame(
					oldPlaylist.getItem(currentTrack),
					audioService.getCurrentItem());

					if (!restart)
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentTrack = -1;
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										currentTrack = i;
										break;
									}
								}
							}

							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				newPlaylist.playbackState =
				audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False for a missing cache service or an empty name. Otherwise the cache service maps the
		// URI to a local path and the file's presence is checked.
		return (cacheService != null)
			&& (fileName != null)
			&& (fileName.length() > 0)
			&& new File(cacheService.getPath(fileName)).exists();
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
	{
		// Clears the fetch references first, so a cancel arriving after the result finds nothing
		// to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog(3);

					String trackidString = "";
					// Compares by reference with TrackInfo.empty(), which is the value passed for
					// a known bad live-stream URI.
					if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
					{
						String newLine = System.getProperty("line.separator");
						// The title is the item title, followed by a blank line and the song title
						// when the stream reports one.
						trackInfoTitle = ((trackInfo.getSongTitle().length() > 0)
						? (audioItem.title + newLine +
							newLine + trackInfo.getSongTitle())
						: audioItem.title);

						// Builds the stream stats block, one fact per line: online when status is
						// non-zero and offline otherwise, then current and unique listeners, peak,
						// max and bitrate.
						int statusResID = (trackInfo.status != 0)
						? R.string.metadata_status_online
						: R.string.metadata_status_offline;

						trackidString =
						getString(statusResID) + newLine +
							getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = trackidString;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo is set before the dialog is shown because onPrepareDialog
					// fills the views only while it is true.
					showDialog(2);

				}
			});
		}
	}

	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private boolean isNewBadHtml(String newBadHtml)
	{
		// True for any non-null URI that differs from lastBadHtml, including every URI while
		// lastBadHtml is still null.
		return (newBadHtml != null) && !newBadHtml.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to both the service and the playlist, persists its name under REPEAT_MODE,
	 * and shows an optional toast. The menu paths pass null, so they change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.renrodor.podcast.SoundBoardActivity",
		Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is final once this method
				// returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by `which`. Back or an outside
	 * touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		// negative button: the system "cancel" label, handled by the same click listener
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds "listening to" text for a track. For example, title "Ep 1", author "Host", album
	 * "Show" and a date give "Ep 1 (Host, Show, <abbreviated date>) <uri>". A track without a
	 * title gives its URI alone, and a null item gives an empty message inside the same string.
	 */
	private String formatTrackDescription(AudioItem audioItem)
	{
		String message = "";
		String trackTitle;
		String trackDesc;
		boolean haveArtist, haveAlbum, haveYear;
		Date date;

		if (audioItem != null)
		{
			trackTitle = audioItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String artist = audioItem.author;
				String album = audioItem.album;
				String year = audioItem.date;
				haveArtist = (artist != null) && (artist.length() > 0);
				haveAlbum = (album != null) && (album.length() > 0);
				haveYear = (year != null) && (year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					trackTitle += " (";
					if (haveArtist)
					{
						trackTitle += artist;
						if (haveAlbum)
						{
							trackTitle += ", " + album;
						}
						if (haveYear)
						{
							// The date text is parsed by DateParser, then shown as an abbreviated
							// date with no time.
							date = DateParser.parse(year);
							trackTitle += ", " + DateUtils.formatDateTime(this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum)
					{
						trackTitle += album;
						if (haveYear)
						{
							date = DateParser.parse(year);
							trackTitle += ", " + DateUtils.formatDateTime(this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear)
					{
						date = DateParser.parse(year);
						trackTitle += DateUtils.formatDateTime(this,
						date.getTime(),
						DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle += ")";
				}

				if (trackTitle.length() > 0)
				{
					trackTitle += " ";
				}

				message = trackTitle + audioItem.uri;
			}
			else
			{
				trackDesc = audioItem.uri;
				if ((trackDesc != null) && (trackDesc.length() > 0))
				{
					message = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	private void ensureStorageAndSetSound(int permissionRequestType, int currentTrack)
	{
		// Records the pending request before any dialog, so the permission callbacks know which
		// track and sound type to set.
		pendingPermissionType = permissionRequestType;
		pendingPermissionIndex = currentTrack;

		if (ContextCompat.checkSelfPermission(this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the user confirms first. Either way, the storage request
			// uses the sound type (1 to 3) as its request code, which routes the answer to
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast32965.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}

				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				permissionRequestType);
			}
		}
		else
		{
			// Storage is already granted, so the sound is set at once and the pending request is
			// cleared.
			switch (permissionRequestType)
			{
				case 1:
					setAsSound(currentTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(currentTrack, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void setAsSound(int itemPosition, int type)
	{
		// Needs writable storage; a read-only mount is rejected. Live streams are rejected too,
		// since there is no file to copy.
		String state = Environment.getExternalStorageState();
		boolean storageOK = Environment.MEDIA_MOUNTED.equals(state);

		if (!storageOK)
		{
			Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			int currentTrack = itemPosition;

			AudioItem item;
			int currentRingtoneType = type;
			boolean validSelectedTrack;

			validSelectedTrack = playlist.isValidIndex(currentTrack);
			item = validSelectedTrack ? playlist.getItem(currentTrack) : null;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
					return;
				}

				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// A device counts as a phone unless its phone type is NONE, and a missing
				// TelephonyManager also counts as a phone. Only ringtones are refused on devices
				// without a phone; notification and alarm sounds go through.
				boolean isCellular = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

				if (isCellular || (currentRingtoneType != RingtoneManager.TYPE_RINGTONE))
				{
					// The item, its asset folder and the sound type go to SetRingtoneService,
					// which reports back through SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renrodor.podcast.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renrodor.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.renrodor.podcast.SetRingtoneService.RINGTONE_TYPE", currentRingtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
			R.string.error_no_playlist,
			Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Callers pass only the three RingtoneManager types, so any other value is a
				// programming error.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void refreshPlaylist()
	{
		// Seeds the manager with a list built from the same bundled settings but without loading
		// tracks, then asks it to EXPAND using the track resource arrays. SAVE_AFTER_EXPANDING
		// makes it write the JSON file itself. The result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.renrodor.podcast.Podcast32965.PlaylistManager.action.EXPAND", null,
		getApplicationContext(), Podcast32965_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.fileName = "Podcast32965/podcast_playlist_822830_713938_32965";
		builder.ordering = Playlist.Ordering.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.renrodor.podcast.Podcast32965_Episode";
		Podcast32965_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.FILES_RES_ID",
		R.array.Podcast32965_track_files);
		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Podcast32965_track_titles);
		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Podcast32965_track_descriptions);
		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Podcast32965_track_types);
		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.FILENAME",
		"Podcast32965_playlist.json");

		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.renrodor.podcast.Podcast32965.PlaylistManager.action.LOAD", null,
		this, Podcast32965_PlaylistManager.class);

		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.FILENAME",
		"Podcast32965_playlist.json");

		// The manager uses the age limit to decide between PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED; a zero limit is passed while track info is involved.
		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.renrodor.podcast.Podcast32965.PlaylistManager.action.SAVE", null,
		this, Podcast32965_PlaylistManager.class);
		intent.putExtra("com.renrodor.podcast.PlaylistManager.extra.FILENAME",
		"Podcast32965_playlist.json");

		// The static hand-off is set before the intent is sent, so the manager finds this screen's
		// current list when it handles SAVE.
		Podcast32965_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshProgress()
	{
		// With the refresh item present, its action view is expanded now. Otherwise progressActive
		// keeps the request until onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Supplies the shuffle mode for new and reloaded playlists. The value starts as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean canWriteSettings()
	{
		// API 23+ requires an explicit user grant to write system settings; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int permissionRequestType, int trackIndex)
	{
		pendingPermissionType = permissionRequestType;
		pendingPermissionIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					// OK opens the system write-settings screen for this package with request code
					// 50, handled in onActivityResult. Cancel, back or any other button drops the
					// pending request.
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renrodor.podcast"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}

		},
		new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}

		});
	}

	private void saveListPosition()
	{
		int listIndex;

		listIndex = 0;

		if (layoutManager != null)
		{
			// The first fully visible row is used, or 0 when none is fully visible. The playback
			// state name and current index are also stored with it, and everything is written only
			// when a layout manager exists.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION)
			{
				topIndex = 0;
			}
			listIndex = topIndex;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState",
						playlist.playbackState.name());
						editor.putInt("currentTrack",
						playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

}
