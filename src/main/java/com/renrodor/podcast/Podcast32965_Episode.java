/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player and an audio cache. In onStart the playlist is taken
 * from Podcast32965_PlaylistManager, the episode at trackIndex is shown, both services are bound
 * and three receivers are registered; onStop saves the cache file and undoes all of that. Buttons,
 * the context menu and the options menu either call a bound service directly or, when it is not
 * bound, send it an intent. Broadcasts from the services come back through the receivers, which
 * act only on the episode currently shown and refresh the status text, seek bar, download bar and
 * menu items. The playlist, trackIndex and the two nullable service references are shared by every
 * method, so each one checks them before use.
 */
package com.renrodor.podcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32965_Episode extends AndromoActivity {

    /**
     * Gates the two download entries of the context menu and all three download-related options
     * items in onPrepareOptionsMenu; while false, onPrepareOptionsMenu hides download, cancel and
     * delete whatever the cache state.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Playlist the shown episode belongs to. It comes from Podcast32965_PlaylistManager, or is
     * replaced by the audio service's own instance once both describe the same list. It stays null
     * until onStart or onNewIntent loads it, and every method returns early or hides UI while it
     * is null.
     */
    private Playlist playlist;
    /**
     * Starts at -1 and is set once in onCreate to the entry's position in
     * R.array.activity_000_classes, or -1 if no entry matches.
     */
    int classIndex = -1;
    /**
     * Index of the episode on screen within playlist, or -1 before any has been shown. Only
     * showTrack and onCreate's state restore change it, and it is compared against the service's
     * current index to decide whether this screen owns the playback.
     */
    private int trackIndex = -1;
    /**
     * Visibility that the next blink tick applies to the elapsed-time text; each tick flips it, so
     * paused playback makes the time blink.
     */
    private boolean blinkVisible;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareOption = true;
    private int toolbarColor;
    /**
     * Play-button behaviour for remote episodes that are not cached. STREAM plays from the
     * network, and any other value starts a download that then plays. It is reloaded from
     * PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Main-thread handler; the cache receiver uses it to restore the normal status text some
     * seconds after a "deleted" message.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * Tint for the play and pause icons and the header texts; applyToolbarColor overwrites it from
     * the toolbar swatch or the toolbar theme's foreground.
     */
    private int tintColor = 0xdfffffff;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * audioBinding is set when bindService is called and audioBound only once the connection
     * delivers a live service. onStart checks both so a bind still in flight is not repeated, and
     * onStop unbinds if either is set.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Same pair of flags as for the audio service, guarding the cache service bind in onStart and
     * the unbind in onStop.
     */
    private boolean cacheBinding;
    private AudioCacheService cacheService;

    /**
     * Receives the audio service once bound and reconciles this screen's playlist with the one the
     * service holds. A fresh or idle service is given this playlist, a matching one is adopted,
     * and a service busy with some other list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder keeps the service in serviceRef, so the service can already be gone when
            // the connection fires. In that case nothing is marked bound and the screen keeps
            // working without playback state.
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Called before the playlist is reconciled, so the seek bar first reflects whatever
            // the service was already doing.
            updateSeekBar();

            // A playlist is already held when onStart loaded one from the manager; the else branch
            // instead tries to recover the list from the service.
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is queued, so this list
                // becomes the service's list, tagged with player type 2 as every PLAY intent from
                // this screen is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on playlist and the service share one object, so later
                    // isSamePlaylist checks compare it with itself.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // another playlist is active in the service; leave it alone
                } else {
                    // Reached when the service holds a different playlist that is neither
                    // preparing, playing nor paused, so taking it over does not interrupt anything
                    // audible.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the now-known
                // service state.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here, the blink timer is started
                // so the elapsed time flashes as it does after a pause broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (item.isSameItem(serviceItem)) {
                            startProgressTimer();
                        }
                    }
                }
            } else {
                // No playlist was loaded (for example the manager returned null), so the service's
                // current list is used if it belongs to this screen.
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Only a non-empty list queued with player type 2 is considered; lists of other
                // player types are not shown here.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String className = Podcast32965_Episode.this.getClass().getName();
                    // Ownership holds when the list's owner class name equals this class's full
                    // name or this class's name contains the list's owner key; the screen then
                    // shows whichever track the service is on.
                    if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerClassKey)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Reached when the service process goes away unexpectedly; audioBinding is left set,
            // so onStart does not bind again and onStop still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service once bound, asks it to load this screen's cache file, and
     * refreshes status, saved position and download items for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            // cacheBound is set even if the reference is already cleared, so onStop still unbinds.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Loading is asynchronous: the service answers with a LOADED broadcast carrying
                // this file name, which the cache receiver uses to refresh the menu once entries
                // exist.
                cacheService.requestCacheFile("Podcast32965_cache.dat");

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The saved cache position is only applied when the audio service is not
                        // on this exact track. Otherwise the live position from updateSeekBar and
                        // progressRunnable wins and would be overwritten with an older value.
                        boolean updateFromCache = true;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                updateFromCache = false;
                            }
                        }
                        if (updateFromCache) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    // Sits inside the playlist check, so with no playlist the download items keep
                    // their current visibility.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Blink ticks toggle the elapsed-time view between visible and invisible. startProgressTimer
     * and stopProgressTimer drive it through its handler, task, interval and running fields.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is first
     * built, and every method that changes their visibility checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Moves the seek bar and elapsed time once a second while the service plays. It only writes
     * when the service is on this playlist and on this track, but keeps rescheduling itself for as
     * long as the service is playing. It stops once the service is neither playing nor paused, or
     * the seek bar or service reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Paused playback passes this check, so the bar gets one last update, but the
            // reschedule below only happens while playing.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }
            boolean isCurrentPlaylist = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isCurrentPlaylist = true;
            }
            boolean isCurrentTrack = false;
            if (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex) {
                isCurrentTrack = true;
            }
            // A position of 0 or less is shown as 0:00. Example: getCurrentPosition() returns
            // 65000, so the bar is set to 65000 ms and the elapsed text is formatted from that.
            if (isCurrentTrack) {
                final int currentTimeMs = audioService.getCurrentPosition();
                if (currentTimeMs > 0) {
                    seekBar.setProgress(currentTimeMs);
                    setCurrentTime(TimeFormatter.formatMillis(currentTimeMs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Scheduled on the seek bar's own message queue, so the next tick runs on the UI
            // thread one second later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up lazily and caches it; onStop clears the cache so the next lookup finds
     * the current view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the file and uses fallback only when the service is
     * unbound or reports NONE. Example: while playing an episode the cache marks DOWNLOADED, the
     * status line shows DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(final String file, final CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus statusFromCache;
        if (cacheService != null) {
            statusFromCache = cacheService.getStatus(file);
        } else {
            statusFromCache = CacheItem.CacheStatus.NONE;
        }
        if (statusFromCache != CacheItem.CacheStatus.NONE) {
            return statusFromCache;
        }
        return fallback;
    }

    /**
     * Tints the play and pause icons and colours the time, status, track and date texts with one
     * colour; color -1 means none was supplied, so the toolbar theme's foreground colour is used
     * instead.
     */
    private void applyToolbarColor(final int color) {
        // If R.attr.toolbar_theme resolves to no theme id (0), tintColor keeps its previous value.
        if (color == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.tintColor = color;
        }
        // Every view may be missing from the inflated layout, so each lookup is null-checked; a
        // missing view is skipped without affecting the others.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }
        final TextView statusView = (TextView) this.findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }
        final TextView trackView = (TextView) this.findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        final TextView dateView = (TextView) this.findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    /**
     * Sends the intent as a started command so the service receives the action, and binds only if
     * not yet bound. Binding here also lets the screen follow playback started from a receiver.
     */
    private void startAndBindAudio(final Intent service) {
        this.startService(service);
        // audioBinding is set before the bind so onStart does not bind a second time while this
        // connection is pending.
        if (!this.audioBound) {
            this.audioBinding = true;
            this.bindService(service, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Already bound, so the connection callback will not fire again; the seek bar is refreshed
        // here instead.
        this.updateSeekBar();
    }

    /**
     * Registers an in-app receiver. On API 33 and above it is flagged not exported, so only
     * broadcasts from this app reach it; older versions have no such flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * The context menu can be rebuilt for the same view, so an id already in the menu is not added
     * again; group and order are always 0, so items appear in insertion order.
     */
    private static void addMenuItemIfMissing(final ContextMenu contextMenu, final int itemId, final int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a description; every other status
     * shows its localised description.
     */
    private void setStatusText(final CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Stopped or ready episodes therefore show an empty status line, while PLAYING,
            // PAUSED, DOWNLOADED, ERROR and the rest show text.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getDescription(this));
            }
        }
    }

    /**
     * Shows the download bar only while a download is partial. Example: progress 300 of max 1000
     * keeps it visible; 1000 of 1000 hides it.
     */
    private void updateDownloadProgress(final int progress, final int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a playback state from the audio service to the controls, seek bar, blink timer and
     * status line. Preparing shows "buffering" only for remote episodes not in the cache, and any
     * state not handled here leaves the UI untouched.
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState playbackState) {
        boolean playing = playbackState == AudioService.PlaybackState.Playing;
        showPlayingControls(playing);

        CacheItem.CacheStatus cacheStatus;

        // Playing stops the blink so the time stays visible and lets updateSeekBar restart the
        // once-a-second progress updates.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopProgressTimer();
            cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startProgressTimer();
            cacheStatus = CacheItem.CacheStatus.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopProgressTimer();
            cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopProgressTimer();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Local, resource and cached episodes start without network buffering, so they get
                // no buffering message.
                if (item != null && item.isRemote()) {
                    boolean inCache = cacheService != null && cacheService.isCached(item.uri);

                    if (!inCache) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }
        setStatusText(cacheStatus);
    }

    /**
     * Stores a status for file in the cache service, together with the player's current position
     * when the audio service is bound. Does nothing without a file, a cache service or a playlist.
     */
    private void setCacheStatusForPlayback(final String file, final CacheItem.CacheStatus status) {
        if (file == null || cacheService == null || playlist == null) {
            return;
        }
        // -1 marks "no position known" because the audio service is unbound; only the status is
        // stored then, so a saved position is not overwritten.
        int position;
        if (audioService != null) {
            position = this.audioService.getCurrentPosition();
        } else {
            position = -1;
        }
        if (position != -1) {
            cacheService.setPositionAndStatus(file, position, status);
        } else if (cacheService != null) {
            cacheService.setStatus(file, status);
        }
    }

    /**
     * Starts the shown episode along one of three routes. Local files and resources play directly.
     * Remote episodes play from the cache, or stream when playerType is STREAM, or else are
     * downloaded to play afterwards. Each PLAY intent carries the track index, player type 2 and
     * the seek bar position as the start offset.
     */
    private void playItem(final PlayerType playerType) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // Hands this playlist to the service before the PLAY intent arrives, so the track index in
        // the intent refers to this list.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return;
        }
        // Local and resource items need no cache, so they play even while the cache service is
        // unbound.
        if (item.isLocalFile() || item.isResource()) {
            final Intent intent = new Intent("com.renrodor.podcast.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);
            // Resumes from where the seek bar stands. The same offset is saved to the cache, so a
            // later screen restores it.
            final int seekPosition = this.getSeekPosition();
            intent.putExtra("com.renrodor.podcast.extra.SEEK_TO", seekPosition);
            if (this.cacheService != null) {
                this.cacheService.setPosition(item.uri, seekPosition);
            }
            this.setStatusText(CacheItem.CacheStatus.PLAYING);
            this.startAndBindAudio(intent);
            return;
        }
        // Live streams and items that are neither local, resource nor remote are not started from
        // here.
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }
        // Every remaining route needs the cache service to check or fetch the file, so an unbound
        // cache shows an error toast instead.
        if (this.cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // Cached remote episode: status reads STREAMING only when the service is already on this
        // file and streaming it, otherwise PLAYING.
        if (this.cacheService.isCached(item.uri)) {
            final Intent intent = new Intent("com.renrodor.podcast.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);
            final int seekPosition = this.getSeekPosition();
            intent.putExtra("com.renrodor.podcast.extra.SEEK_TO", seekPosition);
            this.cacheService.setPosition(item.uri, seekPosition);
            // getCurrentItem().uri is compared with the shown file to tell whether the service
            // already holds this episode.
            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                this.setStatusText(CacheItem.CacheStatus.STREAMING);
            } else {
                this.setStatusText(CacheItem.CacheStatus.PLAYING);
            }
            this.startAndBindAudio(intent);
            return;
        }
        // Streaming preference: plays from the network, but shows PLAYING when the service already
        // plays this same file from local storage.
        if (playerType == PlayerType.STREAM) {
            final Intent intent = new Intent("com.renrodor.podcast.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);
            final int seekPosition = this.getSeekPosition();
            intent.putExtra("com.renrodor.podcast.extra.SEEK_TO", seekPosition);
            this.cacheService.setPosition(item.uri, seekPosition);
            // Mirrors the cached case with the roles swapped: STREAMING is the default here and
            // PLAYING the exception.
            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocal()) {
                this.setStatusText(CacheItem.CacheStatus.PLAYING);
            } else {
                this.setStatusText(CacheItem.CacheStatus.STREAMING);
            }
            this.startAndBindAudio(intent);
            return;
        }
        // Skips the download when the cache already queues, downloads, holds or plays this file.
        if (!this.isDownloadable(item.uri)) {
            return;
        }
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) {
            // No download is requested while NetworkUtils reports no storage available; the user
            // gets a toast instead.
            if (!NetworkUtils.isStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }
            // The seek position is stored first so playback after the download starts from it.
            this.cacheService.setPosition(item.uri, this.getSeekPosition());
            // Same arguments as the "download and play" context item. Completion arrives as a
            // DOWNLOADED broadcast carrying AUTOPLAY, which the cache receiver turns into a PLAY
            // intent.
            if (!this.cacheService.download(uri, false, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows either the play or the pause button, never both, and points the container's click
     * handler at the matching action so a tap anywhere in the button area toggles playback.
     */
    private void showPlayingControls(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        // The container listener is swapped each time, so a tap on it while playing pauses and
        // otherwise plays.
        if (this.buttonsView != null) {
            View.OnClickListener onClickListener;
            if (playing) {
                onClickListener = this.pauseListener;
            } else {
                onClickListener = this.playListener;
            }
            this.buttonsView.setOnClickListener(onClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the file is not queued, downloading,
     * downloaded or playing; other statuses, NONE included, allow a download.
     */
    private boolean isDownloadable(final String file) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = this.cacheService.getStatus(file);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Fills the episode screen for the playlist entry at trackIndex and makes it the current
     * track. It then restores saved progress, duration and menu state, and mirrors the service's
     * playback state. An index with no item leaves the screen and trackIndex unchanged.
     */
    private void showTrack(final int trackIndex) {
        if (this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // trackIndex is set only after the item is known to exist, so it never points at an entry
        // that failed to load.
        this.trackIndex = trackIndex;
        final String title = item.title;
        final String description = item.description;
        final String artist = "";
        String dateText = "";
        // A date that DateParser can read is shown relative to now; one it cannot read is shown as
        // the raw string.
        if (item.date != null && item.date.length() > 0) {
            final Date date = DateParser.parse(item.date);
            final Date now = new Date();
            if (date != null) {
                // Minimum resolution is one minute, and relative wording and month names are
                // abbreviated, so a recent episode reads as a short "minutes/hours/days ago"
                // phrase.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        final TextView titleView = (TextView) this.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        final TextView trackView = (TextView) this.findViewById(R.id.track_text);
        // x_of_y is filled one-based. Example: trackIndex 0 in a 12-item playlist gives the values
        // 1 and 12.
        if (this.trackIndex != -1 && this.playlist != null) {
            final String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }
        final TextView dateView = (TextView) this.findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
        final TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description text; an empty one is shown as it is.
            if (description == null) {
                descriptionView.setText(R.string.no_description);
            } else {
                descriptionView.setText(description);
            }
        }
        final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        final View artistLine = this.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // Cache status and saved position are applied first, then overridden below when the
        // service is bound and reports a live state.
        this.updateCacheStatus(item.uri);
        this.updateProgressFromCache(item.uri);
        // item.duration is in seconds while the seek bar works in milliseconds. Example: 125 s
        // gives max 125000, matching the ms positions from the service and the cache. A duration
        // of 0 or less leaves the total time and bar max as they were.
        if (item.duration > 0) {
            this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        // Menu visibility depends on trackIndex, which has just changed, so both helpers run after
        // it is set.
        this.updateGotoItemVisibility();
        this.updateDownloadMenuItems();
        // Without a bound audio service the controls keep their previous state until the
        // connection or a broadcast updates them.
        if (this.audioService != null) {
            this.showPlayingControls(this.audioService.isPlaying());
            // Same state handling as onPlaybackStateChanged, but the state is read from the
            // service. It applies when the screen switches tracks rather than when a broadcast
            // arrives.
            final AudioService.PlaybackState state = this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.stopProgressTimer();
                this.setStatusText(this.resolveCacheStatus(this.getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                this.startProgressTimer();
                this.setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                this.resetProgress();
                this.stopProgressTimer();
                this.setStatusText(this.resolveCacheStatus(this.getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                this.stopProgressTimer();
                if (this.playlist != null) {
                    final AudioItem preparingItem = this.playlist.getItem(this.trackIndex);
                    if (preparingItem != null && preparingItem.isRemote()) {
                        final boolean inCache = this.cacheService != null && this.cacheService.isCached(preparingItem.uri);
                        if (!inCache) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the audio service is bound and holds the same playlist as this screen, whatever
     * track it is on.
     */
    private boolean isPlaylistActive() {
        boolean isActive = false;
        if (this.audioService != null && this.playlist != null) {
            isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return isActive;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isDownloading(final String file) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = this.cacheService.getStatus(file);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds this playlist and is positioned on the track shown, which is the
     * condition for pausing, stopping or live seek updates to apply to this screen.
     */
    private boolean isCurrentTrackActive() {
        boolean isCurrent = false;
        if (this.audioService == null || this.playlist == null) {
            return isCurrent;
        }
        // The index comparison matters: the same playlist on a different track does not count as
        // current.
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            isCurrent = true;
        }
        return isCurrent;
    }

    /**
     * Null or empty paths never match, so broadcasts that lack a file are ignored; otherwise
     * compares with the shown item's URI.
     */
    private boolean isCurrentFile(final String file) {
        if (file == null || file.length() <= 0) {
            return false;
        }
        final String currentFile = this.getCurrentFile();
        return file.equals(currentFile);
    }

    /**
     * Pauses only when the service plays this exact track of this playlist, so the pause button
     * cannot pause some other episode. The cache is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            this.startService(new Intent("com.renrodor.podcast.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Writes free text into the status line for messages that have no cache status, such as
     * buffering, deleted, errors and download progress.
     */
    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Current seek bar value in milliseconds, or 0 when the bar is missing, so playback then
     * starts from the beginning.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Copies the cache service's status for file into the status line; with the service unbound
     * the line is left as it is.
     */
    private void updateCacheStatus(final String file) {
        if (cacheService != null) {
            final CacheItem.CacheStatus status = cacheService.getStatus(file);
            setStatusText(status);
        }
    }

    /**
     * URI of the shown episode, the key used for every cache lookup and broadcast match on this
     * screen.
     */
    private String getCurrentFile() {
        if (this.playlist != null && this.playlist.getItem(this.trackIndex) != null) {
            return this.playlist.getItem(this.trackIndex).uri;
        }
        // An empty string is returned when there is no playlist or no item at trackIndex;
        // isCurrentFile treats it as matching nothing.
        return "";
    }

    /**
     * Restores the position saved in the cache; 0 or a missing value leaves the bar and time
     * untouched.
     */
    private void updateProgressFromCache(final String file) {
        if (this.cacheService != null) {
            final int position = this.cacheService.getPosition(file);
            if (position > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist but on a
     * different track than the one shown. The menu is rebuilt only when visibility actually
     * changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoTrackItem != null) {
            final boolean wasVisible = this.gotoTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1) {
                boolean isPlaylistActive = isPlaylistActive();
                // Example: the service is on index 4 of this playlist while the screen shows index
                // 2, so the item appears. It is hidden again once the screen shows index 4.
                if (isPlaylistActive && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
                    visible = true;
                }
            }
            // Comparing against the old value avoids rebuilding the menu on every call.
            if (wasVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    /**
     * Syncs the download, cancel and delete items with the cache state of the shown file, then
     * rebuilds the options menu once if any of them changed. Without a cache service or playlist
     * all three are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean menuUpdated = false;
        if (cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are offered only for remote episodes not already cached; delete
            // depends only on the file being cached.
            final boolean allowDownload = item != null && item.isRemote() && !cacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean newVisible = false;
                if (allowDownload && isDownloadable(currentFile)) {
                    newVisible = true;
                }
                if (downloadItem.isVisible() != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean newVisible = false;
                // Cancel is shown only while the status is DOWNLOADING, so a merely queued
                // download gives no cancel item here.
                if (allowDownload && cacheService != null) {
                    final CacheItem.CacheStatus status = cacheService.getStatus(currentFile);
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        newVisible = true;
                    }
                }
                if (cancelDownloadItem.isVisible() != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean newVisible = false;
                if (cacheService.isCached(getCurrentFile())) {
                    newVisible = true;
                }
                if (deleteItem.isVisible() != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuUpdated = true;
                }
            }
        } else {
            // Each item is only hidden if it is currently visible, so menuUpdated stays false when
            // nothing changes.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuUpdated = true;
            }
        }
        // One invalidate for all three items, so the menu is rebuilt at most once per call.
        if (menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the elapsed-time view up on first use and caches it, writing only if the layout has
     * one.
     */
    private void setCurrentTime(final String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero, for example after playback stops or another
     * track starts.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Reconciles the seek bar with the service. On this track with a prepared player it shows live
     * position and duration and starts per-second updates. Otherwise it shows the position saved
     * in the cache, or zero. It also attaches the drag handler and sets the play and pause
     * buttons.
     */
    private void updateSeekBar() {
        // Always looked up again rather than cached, since the view may have been recreated after
        // onStop cleared the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        boolean samePlaylist = false;
        if (this.playlist != null) {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                samePlaylist = true;
            }
        }
        final boolean onThisTrack = samePlaylist && this.audioService.currentTrackIndex == this.trackIndex;
        // Duration and position come from the player in milliseconds only when it is prepared on
        // this track; otherwise the cache supplies the last known position.
        if (this.audioService.isPrepared() && onThisTrack) {
            // Bar max equals the player's duration, so progress values are positions in
            // milliseconds.
            this.seekBar.setMax(this.audioService.getDuration());
            final int position = this.audioService.getCurrentPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            // A duration of 0 or less, as before the player knows it, is shown as 0:00.
            final int duration = this.audioService.getDuration();
            String totalTime;
            if (duration > 0) {
                totalTime = TimeFormatter.formatMillis(duration);
            } else {
                totalTime = "0:00";
            }
            this.setTotalTime(totalTime);
            // Each call while playing posts another progress tick.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000);
            }
        } else {
            // Fallback when this track is not the one prepared in the service: the saved cache
            // position, or zero.
            AudioItem item;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            } else {
                item = null;
            }
            if (this.cacheService != null && item != null) {
                final int savedPosition = this.cacheService.getPosition(item.uri);
                if (savedPosition > 0) {
                    this.seekBar.setProgress(savedPosition);
                    this.setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or item the elapsed-time text is left as it was.
                this.seekBar.setProgress(0);
            }
        }
        // Only user drags matter. They seek the service when this track is the one playing, and
        // always update the elapsed text and save the position in the cache, so a drag on an idle
        // episode sets its start point.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean onThisTrack = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        onThisTrack = true;
                    }
                    if (onThisTrack) {
                        // Seeks live on each progress change during a drag, not just when the drag
                        // ends.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    // Saving the position means a later play press on an idle track starts from
                    // the dragged point through getSeekPosition and the cache.
                    if (cacheService != null) {
                        cacheService.setPosition(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // Pause appears only when the service is playing this very track; a different playing
        // track leaves play visible.
        this.showPlayingControls(this.audioService.isPlaying() && onThisTrack);
    }

    /**
     * Posts the blink task once after the timer's interval and marks it running; a second call
     * while running posts nothing, so ticks are not doubled.
     */
    private void startProgressTimer() {
        if (this.blinkTimer != null) {
            final BlinkRunner timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Removes pending blink ticks and forces the elapsed time visible so it is not left hidden
     * mid-blink. If the elapsed-time view has not been looked up yet, nothing is removed and
     * running keeps its value.
     */
    private void stopProgressTimer() {
        if (this.blinkTimer != null && this.timeCurrent != null) {
            final BlinkRunner timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast32965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Uses the shared checker with the "material" key to decide whether navigating to the parent
     * is possible.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast32965_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles context menu ids 11 to 19 as added in onCreateContextMenu. Where a bound cache
     * service is needed but absent, download and delete fall back to intents. Cases that break
     * fall through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Rewind (18): seeks the service to 0 and clears the saved position of the playlist's
            // current item. The seek bar resets only when the shown track is that item.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    // The position reset uses the playlist's current item, which is the one the
                    // service is positioned on.
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.cacheService.setPosition(item.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Delete (19): deletes directly when the cache service is bound, otherwise asks the
            // cache service with a DELETE intent carrying the file URI.
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(this.getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.renrodor.podcast.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                return true;
            }
            // Download and play (11): the cache request uses true as its third argument, matching
            // the AUTOPLAY extra of the intent fallback.
            case 11: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFile(), false, true);
                    break;
                }
                // Intent fallback used when the cache service is not bound; AUTOPLAY true makes
                // the DOWNLOADED broadcast start playback.
                final Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.renrodor.podcast.extra.FROM_URI", this.getCurrentFile());
                intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", true);
                this.startService(intent);
                break;
            }
            // Download only (12): same as 11 with false in both places, so completion only marks
            // the file DOWNLOADED.
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFile(), false, false);
                    return true;
                }
                final Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.renrodor.podcast.extra.FROM_URI", this.getCurrentFile());
                intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancel (13) needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            }
            // Stream (14) forces the streaming route even when the preference asks for
            // downloading.
            case 14: {
                this.playItem(PlayerType.STREAM);
                break;
            }
            // Play (15) follows the stored playerType preference.
            case 15: {
                this.playItem(this.playerType);
                break;
            }
            // Pause (16) acts only when this screen's track is the one in the service.
            case 16: {
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                return true;
            }
            // Stop (17) applies to any track of this playlist, not only the one shown.
            case 17: {
                if (this.isPlaylistActive()) {
                    final Intent intent = new Intent("com.renrodor.podcast.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
            }
        }
        // Reached by the cases that break (11, 14 and 15).
        return true;
    }

    /**
     * Inflates the episode controls into the stub, wires the play and pause buttons and their
     * context menus, and works out classIndex. It also restores trackIndex from saved state and
     * loads the banner. Playlist loading and service binding happen later in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Podcast32965_activity_title);
        // The stub is given the episode controls layout; NO_ID keeps the inflated view's own id,
        // so lookups by R.id.music_controls in onToolbarSwatchReady still find it.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        // The buttons, and below them their container, get context menus, so a long press on any
        // of them opens the audio menu.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        // Scans each class list for an entry whose package-qualified name matches; the labelled
        // break leaves both loops at the first hit.
        if (this.classIndex == -1) {
            // position of this activity within the configured activity class list, or -1
            final int[] classListIds = {R.array.activity_000_classes};
            int foundIndex = -1;
            // Label on the outer loop, so the break below leaves both loops at once.
            search:
            for (final int resId : classListIds) {
                final String[] classNames = this.getResources().getStringArray(resId);
                final String prefix = this.getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++) {
                    if ("com.renrodor.podcast.Podcast32965".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            this.classIndex = foundIndex;
        }
        // Saved state holds the track under "Track"; getInt yields 0 if the key is missing.
        if (bundle != null) {
            // The track is shown here only if a playlist is already held; otherwise onStart loads
            // the playlist and shows the restored index.
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        // Same ordering: with no playlist yet, onStart reads TRACK_INDEX from the intent and shows
        // it.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                // -1 means the intent names no track, which showTrack ignores.
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast32965_PlaylistManager.getPlaylist();
                this.showTrack(index);
            }
        }
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys change the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor use the toolbar theme's foreground colour until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu for the play controls from cache and playback state. Remote,
     * uncached episodes get download, cancel, stream, pause and stop choices, and other episodes
     * get play, pause and stop. Rewind and delete are added when they apply. Nothing beyond the
     * header is added without a bound cache service.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The header is set before this check, so an unbound cache service still yields a titled
        // but empty menu.
        if (this.cacheService == null) {
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote episodes not yet in the cache; local, resource and cached
            // ones go to the branches below.
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {

                // Both download entries need downloads enabled and a status that isDownloadable
                // accepts, so they vanish once a download is queued.
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
                }
                // Unlike the options menu, cancel here is offered for queued as well as
                // downloading files.
                if (isDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                // Stream is hidden while the file is already streaming, downloading, downloaded,
                // playing or paused, since the episode is then already being fetched or heard.
                boolean showStream = true;
                if (cacheService != null) {
                    final CacheItem.CacheStatus status = cacheService.getStatus(currentFile);
                    if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED)
                        showStream = false;
                }
                if (showStream) {
                    addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive is false without a bound audio service, so these calls only
                // happen when it is bound.
                if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                // With no audio service isCurrentTrackActive is false, so the condition
                // short-circuits before isPlaying and Play is always offered.
                if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Local, resource or cached episode with a bound service: play unless this track
                // is already playing, pause while it plays, stop while it plays or is paused.
                if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar is past zero, so there is something to rewind.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is tied to the file being in the cache, whatever branch was taken above.
            if (this.cacheService.isCached(this.getCurrentFile())) {
                addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the four items whose visibility changes
     * with state. Share is either pinned to the toolbar with an icon or removed, depending on
     * showShareOption.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // findItem returns null for ids the inflated menu lacks, which is why every later use of
        // these fields is null-checked.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareOption) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Hands the menu to the base class through its three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode request, updating the held intent, the playlist from
     * the manager, and the shown track.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            // A null result from the manager keeps the current playlist instead of clearing it.
            final Playlist loaded = Podcast32965_PlaylistManager.getPlaylist();
            if (loaded != null) {
                this.playlist = loaded;
            }
            // Without a TRACK_INDEX extra the shown episode stays as it is.
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.showTrack(index);
            }
        }
    }

    /**
     * Options menu actions; stop, rewind, delete, cancel and download mirror the context menu
     * handlers, while go-to, share and preferences exist only here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Set to the toast text used by the go-to-current-track item when there is nothing to jump
        // to.
        int messageId = 0;
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            // Stops playback of any track in this playlist by sending STOP to the audio service.
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.renrodor.podcast.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            // Same rewind as context item 18: seek to 0, reset the saved position, and reset the
            // bar if this track is live.
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.cacheService.setPosition(item.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Same delete as context item 19, with the intent fallback when the cache service is
            // not bound.
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(this.getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.renrodor.podcast.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            }
            // Plain download without autoplay, matching context item 12.
            case R.id.download: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFile(), false, false);
                } else {
                    final Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.renrodor.podcast.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }
            // Jumps the screen to the service's current track. With no current index (-1) or no
            // playlist, a toast explains why nothing changed.
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Shares a plain-text line built from the episode title, optional author, album and
            // date in parentheses, then the episode URI, wrapped in the listening_to text.
            case R.id.share: {
                // The activity title is shared only when there is no playlist; with a playlist but
                // no item at trackIndex the shared text becomes empty.
                String text = this.getTitle().toString();
                if (this.playlist != null) {
                    String shareText = "";
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String titleLine = item.title;
                        final String author = item.author;
                        final String album = item.album;
                        final String date = item.date;
                        // Absent and empty values are treated alike, and only present values are
                        // joined by ", ".
                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;
                        // Example: title "Ep 5", author present, no album, a parsable date gives
                        // "Ep 5 (author, date)". A date that DateParser cannot read is skipped, so
                        // a title with only such a date ends in "()".
                        if (hasAuthor || hasAlbum || hasDate) {
                            titleLine += " (";
                            if (hasAuthor) {
                                titleLine += author;
                                if (hasAlbum) {
                                    titleLine = titleLine + ", " + album;
                                }
                                if (hasDate) {
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        titleLine = titleLine + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                titleLine += album;
                                if (hasDate) {
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        titleLine = titleLine + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                final Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    titleLine += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            titleLine += ")";
                        }
                        // The URI follows after a single space, so the share target gets both the
                        // description and the link.
                        shareText = titleLine + " " + item.uri;
                    }
                    text = shareText;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to receives the composed text as its format argument.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, text));
                this.startActivity(intent);
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs before each menu display and recomputes go-to, download, cancel and delete visibility
     * from current state, independent of the incremental updates in updateDownloadMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoTrackItem != null) {
            // Without a playlist or bound service there is no current track to jump to.
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean visible = false;
                if (samePlaylist) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    // Example: the playlist's current index is 3 and this screen shows 3, so the
                    // item stays hidden; showing 1 makes it visible. -1 always hides it.
                    if (currentIndex != -1 && currentIndex != this.trackIndex) {
                        visible = true;
                    }
                }
                this.gotoTrackItem.setVisible(visible);
            }
        }
        // Here downloadEnabled also gates the items; false hides download, cancel and delete
        // together.
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Downloads only make sense for remote episodes not already cached.
            final boolean allowDownload = item != null && item.isRemote() && !cacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(allowDownload && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                // Cancel here covers queued and active downloads alike, since isDownloading
                // accepts both.
                cancelDownloadItem.setVisible(allowDownload && isDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        // Visibility is fully set before the base class handles the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is saved under "Track" so onCreate and onStart can show the same episode after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Brings the screen live each time it becomes visible. It loads the playlist and shows the
     * track, reads the player preference, binds the audio and cache services and registers the
     * three receivers. Every step is guarded, so repeated starts do not double-bind or
     * double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A playlist already held, possibly the service's own instance, is kept rather than
        // reloaded from the manager.
        if (this.playlist == null) {
            this.playlist = Podcast32965_PlaylistManager.getPlaylist();
        }
        if (this.playlist != null) {
            int index;
            // A known trackIndex, from saved state or an earlier start, wins over the intent's
            // TRACK_INDEX.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                this.showTrack(index);
            } else {
                // First start without saved state: the track comes from the intent extra, and -1
                // shows nothing.
                final Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }
        // Re-read on every start so a change made in PodcastPreferences applies when returning to
        // this screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a bind started by startAndBindAudio and not yet connected is
        // not repeated.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            final Intent audioIntent = new Intent("com.renrodor.podcast.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);
            // Binding alone, without startService, only creates the service for the bind; START
            // and player type 2 travel in the intent.
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection then requests this screen's
        // cache file.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            this.bindService(new Intent("com.renrodor.podcast.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A null field means the receiver was never registered or was unregistered in onStop, so
        // it is created and registered again.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.renrodor.podcast.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renrodor.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renrodor.podcast.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renrodor.podcast.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renrodor.podcast.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            // Audio broadcasts cover state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            this.registerAppReceiver(this.audioReceiver, audioFilter);
        }
        if (this.fileDownloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renrodor.podcast.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.renrodor.podcast.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renrodor.podcast.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            this.registerAppReceiver(this.fileDownloaderReceiver, downloaderFilter);
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerAppReceiver(this.cacheReceiver, cacheFilter);
        }
        // Runs after binding is requested but before it completes, so it can only use a service
        // that is already bound. The connection callback calls it again once connected.
        this.updateSeekBar();
    }

    /**
     * Tears down everything onStart set up: saves the cache file, unbinds both services,
     * unregisters the receivers and clears cached views. The next onStart then starts from a clean
     * state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The cache file is saved before unbinding; without a bound service, a SAVE_CACHE intent
        // asks the service to save it.
        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast32965_cache.dat");
        } else {
            final Intent intent = new Intent("com.renrodor.podcast.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.renrodor.podcast.extra.FILENAME", "Podcast32965_cache.dat");
            this.startService(intent);
        }
        // Unbinds whenever a bind was requested, even if not yet connected, and clears the flags
        // so onStart binds afresh.
        if (this.audioBound || this.audioBinding) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        // Fields are nulled after unregistering so onStart's null checks register new receivers.
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are dropped so later lookups find the views of the current layout.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Colours the controls and header with the toolbar swatch when one exists (-1 means none) and
     * always re-tints the controls with the title text colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        // A -1 swatch keeps the current backgrounds; only the tint is recomputed, with -1 falling
        // back to the theme colour.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing -1 here means the toolbar theme's foreground colour is used for the tint.
        this.applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Pause button listener; also set on the button container while playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * Play button listener; reads playerType at click time, so the preference loaded in onStart
     * applies.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            playItem(playerType);
        }
    }

    /**
     * Reacts to cache service broadcasts. All but LOADED are filtered to the shown episode's URI,
     * and the status line and menu items are updated accordingly. A completed download can also
     * start playback when its AUTOPLAY extra is set.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only this screen's cache file counts; LOADED broadcasts for other files are ignored.
            if ("com.renrodor.podcast.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast32965_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else {
                // A download starting for the shown file changes which menu items apply.
                if ("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                    return;
                }
                // Both a finished download and a file already in the cache end the download phase
                // for this episode.
                if ("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.renrodor.podcast.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        // The flag set by the download and play actions; when present, playback
                        // starts right away from the cached file.
                        final boolean autoplay = intent.getBooleanExtra("com.renrodor.podcast.extra.AUTOPLAY", false);
                        // No SEEK_TO extra is added here, unlike the PLAY intents in playItem.
                        if (autoplay) {
                            final Intent playIntent = new Intent("com.renrodor.podcast.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                            setCacheStatusForPlayback(file, CacheItem.CacheStatus.PLAYING);
                            playIntent.putExtra("com.renrodor.podcast.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 2);
                            startAndBindAudio(playIntent);
                        } else {
                            setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                            setCacheStatusForPlayback(file, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                    return;
                }
                // Deletion shows a "deleted" status for 4500 ms, then restores the normal status
                // and refreshes the menu.
                if ("com.renrodor.podcast.AudioCache.broadcast.DELETED".equals(action)) {
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After the delay, playing or paused playback takes priority;
                            // otherwise the cache status is shown, or the line is left unchanged
                            // if neither service is bound.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast32965_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // A cancelled download shows CANCELLED and brings back the download items.
                if ("com.renrodor.podcast.AudioCache.broadcast.CANCELLED".equals(action)) {
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                    return;
                }
                // The service's own error message is shown when it sends one; otherwise the
                // generic ERROR description is used.
                if ("com.renrodor.podcast.AudioCache.broadcast.ERROR".equals(action)) {
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        final String errorMessage = intent.getStringExtra("com.renrodor.podcast.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                    return;
                }
                // Status updates name the file in a FILE extra instead of FROM_URI.
                if ("com.renrodor.podcast.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Only updates for the shown episode's file change the UI.
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        final String statusName = intent.getStringExtra("com.renrodor.podcast.extra.STATUS");
                        if (statusName != null) {
                            final CacheItem.CacheStatus status;
                            // Status arrives as an enum constant name; an unknown name is ignored
                            // rather than thrown.
                            try {
                                status = CacheItem.CacheStatus.valueOf(statusName);
                            } catch (IllegalArgumentException e) {
                                return;
                            }
                            setStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts for the shown episode,
     * updating the status text, download bar and menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Progress with a known total shows an "x of y" text and fills the bar. An unknown
            // total of 0 shows only the downloaded size and leaves the bar as it is.
            if ("com.renrodor.podcast.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final long bytes = intent.getLongExtra("com.renrodor.podcast.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.renrodor.podcast.extra.TOTAL_BYTES", 0L);
                    // Both values pass through toProgressValue before reaching the bar, so large
                    // byte counts map onto the bar's int progress and max.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar hides itself once progress reaches max, as
                        // updateDownloadProgress shows.
                        updateDownloadProgress(TimeFormatter.toProgressValue(bytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
                return;
            }
            // Cancel hides the bar and restores the download items for a new attempt.
            if ("com.renrodor.podcast.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }
            // Errors prefer the downloader's message, else the ERROR description, and always hide
            // the bar.
            if ("com.renrodor.podcast.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.renrodor.podcast.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors the audio service on this screen. State changes for this track drive the controls,
     * while any other track resets them. Position broadcasts move the seek bar and are saved to
     * the cache, track changes switch the shown episode, and errors set the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A state change counts as this screen's only when it comes from player type 2, is
            // about the playlist's current item, and that item is the one shown.
            if ("com.renrodor.podcast.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.renrodor.podcast.extra.STATE");
                final int playerTypeId = intent.getIntExtra("com.renrodor.podcast.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("com.renrodor.podcast.extra.CURRENT_ITEM");
                // isSameItem compares the broadcast item with the playlist's current item, so a
                // matching index alone from some other list is not enough.
                if (playerTypeId == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem())) {
                    if (stateName == null) {
                        return;
                    }
                    final AudioService.PlaybackState state;
                    // An unknown state name is dropped instead of crashing the receiver.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    onPlaybackStateChanged(state);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    // Any other player's or track's state leaves this screen looking stopped:
                    // progress zero, play button shown, no blink.
                    resetProgress();
                    showPlayingControls(false);
                    stopProgressTimer();
                }
            } else {
                // Position broadcasts are matched by file, not by track index, and the position is
                // also saved to the cache for later resume.
                if ("com.renrodor.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                    final String file = intent.getStringExtra("com.renrodor.podcast.extra.FILE");
                    if (isCurrentFile(file)) {
                        // Position is in milliseconds like the seek bar; a missing extra counts as
                        // 0.
                        final int position = intent.getIntExtra("com.renrodor.podcast.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        if (cacheService != null) {
                            cacheService.setPosition(file, position);
                        }
                    }
                    return;
                }
                // Now-playing text changes need no handling here, so that action ends without any
                // update.
                if (!"com.renrodor.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The screen follows the service to the new track; an unchanged index is not
                    // redrawn.
                    if ("com.renrodor.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                        final int index = intent.getIntExtra("com.renrodor.podcast.extra.TRACK_INDEX", -1);
                        // showTrack ignores an index that has no item, including the -1 default.
                        if (index != trackIndex) {
                            showTrack(index);
                        }
                        return;
                    }
                    // Remaining actions other than ERROR are ignored.
                    if (!"com.renrodor.podcast.broadcast.ERROR".equals(action))
                        return;
                    // The error status is only shown while the audio service is bound.
                    if (audioService != null) {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                }
            }
        }
    }
}
