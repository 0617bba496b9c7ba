package com.renrodor.podcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.renrodor.podcast.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Background service that keeps track of cached audio files and their download
 * status, delegating the bookkeeping to an {@link AudioCacheMap}.
 * 
 * The {@link AudioCacheMap} object is handed to {@link AudioCacheSaver} services for
 * storage and read back through {@link AudioCacheLoader} services; downloads are
 * handled by the {@link FileDownloader} service. Results and status changes are
 * sent out as broadcasts.
 * 
 * A client binds to the service and calls {@link #requestCacheFile(String)} to
 * select the cache file whose items it wants to use.
 */
public class AudioCacheService extends Service implements AudioCache {
	//Filename of the cache that is currently loaded
	private String cacheFileName = "";
	//Filename of the cache to load once the current one has been saved
	private String queuedFileName = "";
	//Filename of the caching database we're in the process of saving to storage
	private String savingFileName;
	//Filename of the caching database we're in the process of loading 
	private String loadingFileName;
	//The in-memory cache for individual episode download status
	private AudioCache cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	//Receiver for broadcasts from FileDownloader service
	private FileDownloaderReceiver downloaderReceiver;
	//Receiver for broadcasts from AudioCacheSaver service 
	private AudioCacheSaverReceiver saverReceiver;
	//Receiver for broadcasts from AudioCacheLoader service 
	private AudioCacheLoaderReceiver loaderReceiver;
	//Listener for changes to cache item status
	private AudioCacheListener listener;
	//Should be true when a CacheSaver is active
	private boolean saving;
	//Should be true when a CacheLoader is active
	private boolean loading;
		
	@Override
	public final CacheItem getItem(String fileName) {
		// Without a cache, CacheItem.empty() is returned, never null.
		if(cache != null)
			return cache.getItem(fileName);
		
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath() {
		if(cache != null)
			return cache.getCacheDirPath();
		
		return "";
	}
	
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
	
   /**
    * Updates the size stored for the specified file.
    * @param fileName filename to update
    * @param size size (in bytes) of downloaded version of file
    */
	@Override
	public final void setSize(String fileName, int size) {
		if(cache != null)
			cache.setSize(fileName, size);
	}
	
	@Override
	public final void setSizeAndStatus(String fileName, int size, CacheItem.CacheStatus status) {
		if(cache != null)
			cache.setSizeAndStatus(fileName, size, status);
	}
	
	@Override
	public final void setStatus(String fileName, CacheItem.CacheStatus status) {
		if(cache != null)
			cache.setStatus(fileName, status);
	}
	
	@Override
	public final void setPath(String fileName, String filePath) {
		if(cache != null)
			cache.setPath(fileName, filePath);
	}
	
	@Override
	public final void setDownloaded(String fileName, boolean downloaded) {
		if(cache != null)
			cache.setDownloaded(fileName, downloaded);
	}

	@Override
	public final int getPosition(final String fileName) {
		if(cache != null)
			return cache.getPosition(fileName);
		return 0;
	}
	
	@Override
	public final void setPosition(String fileName, int position) {
		if(cache != null)
			cache.setPosition(fileName, position);
	}
	
	@Override
	public final void setPositionAndStatus(String fileName, int position, CacheItem.CacheStatus status) {
		if(cache != null)
			cache.setPositionAndStatus(fileName, position, status);
	}
	
	/**
	 * Uses the {@link FileDownloader} service to download the selected file
	 * to the location returned by {@link #getTempPath(String)}. Unless the overwrite
	 * parameter is true, a file that is already cached and present on disk is
	 * not downloaded again; an ALREADY_IN_CACHE broadcast is sent instead.
	 * 
	 * @param fileName File to download from internet
	 * @return true iff the file was already cached or was queued for download
	 */
	public final boolean download(final String fileName, boolean overWrite, final boolean autoPlay) {
		if(cache == null || fileName == null || fileName.length() <= 0)
			return false;

		//Already cached: report it without downloading again
		if(overWrite == false && cache.isCached(fileName)) {
			final String fullPath = cache.getPath(fileName);			
			if(new File(fullPath).exists()) {
				cache.setStatus(fileName, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.renrodor.podcast.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
				intent.putExtra("com.renrodor.podcast.extra.TO_PATH", fullPath);
				intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		if(NetworkUtils.isConnected())
		{
			// Set to QUEUED before the downloader starts. cancelDownload does nothing in this
			// state and sends a cancel only once FileDownloader has reported DOWNLOADING.
			cache.setStatus(fileName, CacheStatus.QUEUED);
			(new File(cache.getCacheDirPath())).mkdirs();
			String tempPath = cache.getTempPath(fileName);
			// The stored path points at the temporary file. The TO_PATH extra below reads it back
			// from the cache.
			cache.setPath(fileName, tempPath);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
			intent.putExtra("com.renrodor.podcast.extra.TO_PATH", cache.getPath(fileName));
			intent.putExtra("com.renrodor.podcast.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", autoPlay);
			// The downloader is always told not to overwrite. The overWrite parameter only decides
			// whether the cached-copy check above is skipped.
			intent.putExtra("com.renrodor.podcast.extra.OVERWRITE", false);
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			// Responses of type text/html are listed as unacceptable to the downloader.
			intent.putStringArrayListExtra("com.renrodor.podcast.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes); 
			startService(intent);
			return true;
		}
		// Offline: the status stays unchanged and nothing is queued.
		return false;
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.renrodor.podcast.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renrodor.podcast.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(String fileName, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.renrodor.podcast.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name.
		intent.putExtra("com.renrodor.podcast.extra.STATUS", status.name());
		intent.putExtra("com.renrodor.podcast.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean isKnown(final String fileName) {
		if(cache != null)
			return cache.isKnown(fileName);
		return false;
	}
	
	@Override
	public final boolean isCached(final String fileName) {
		if(cache != null)
			return cache.isCached(fileName);
		return false;	
	}
	
	@Override
	public final int getSize(final String fileName) {
		if(cache != null)
			return cache.getSize(fileName);
		// -1 means no cache is available.
		return -1;
	}
	
	@Override
	public final CacheStatus getStatus(final String fileName) {
		if(cache != null)
			return cache.getStatus(fileName);
		return CacheStatus.NONE;
	}
	
	@Override
	public final String getPath(final String fileName) {
		if(cache != null)
			return cache.getPath(fileName);
		return "";
	}
	
	@Override
	public final String getFileName(final String filePath) {
		if(cache != null)
			return cache.getFileName(filePath);
		return "";
	}
	
	@Override
	public final String getTempPath(final String fileName) {
		if(cache != null)
			return cache.getTempPath(fileName);
		return "";
	}
	
	/**
	 * Hands the currently loaded cache object to the {@link AudioCacheSaver}
	 * service for storage; the result arrives as a broadcast.
	 * @see AudioCacheSaver
	 */
	final void saveCache(final String fileName) {
		if(fileName == null || fileName.length() <= 0 || cache == null)
			return;
		
		// A second request for the file already being saved starts no second saver. savingFileName
		// is cleared when the result arrives, so a later save of the same file goes ahead.
		if(fileName.equals(savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cache must be an AudioCacheMap, since it is sent to the saver as a parcelable extra.
		intent.putExtra("com.renrodor.podcast.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}
	
	final void loadCache(final String fileName) {
		if(fileName == null || fileName.length() <= 0 || cache == null)
			return;
		
		// Same rule as saveCache: one loader per file at a time.
		if(fileName.equals(loadingFileName))
			return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		// A load of the queued file fulfils the queued request.
		if(fileName.equals(queuedFileName))
			queuedFileName = "";
	}
	
	/**
	 * Ensures that the cache service is prepared to handle requests for
	 * {@link CacheItem} objects stored in the specified file.
	 * <ul>
	 * <li>If no cache file is loaded yet, starts loading the specified file.</li>
	 * <li>If the specified file is already loaded, clears any queued request.</li>
	 * <li>If some other file is loaded, queues the request until the current
	 * file has been saved, and starts saving the current file.</li>
	 * </ul>
	 * @param fileName The cache file where we expect to see the desired item 
	 */
	public final void requestCacheFile(String fileName) {
		// fileName must not be null. An empty name is ignored.
		if(fileName.length() <= 0)
			return;
		
		if(cacheFileName == null || cacheFileName.length() == 0) {
			loadCache(fileName);
			return;
		}
			
		// Only one request is queued, so a newer request replaces an older one. The queued file is
		// loaded by AudioCacheSaverReceiver once the save of the current file ends, whatever its
		// outcome.
		if(!fileName.equals(cacheFileName))
		{
			queuedFileName = fileName;
			saveCache(cacheFileName);
			return;
		}
		
		queuedFileName = "";
	}
	
	/**
	 * Sends a cancel request to any {@link FileDownloader} service that's 
	 * currently downloading the specified file.
	 * @param fileName Name of the file to cancel
	 */
	public final void cancelDownload(final String fileName) {
		if(cache == null || fileName == null || fileName.length() <= 0)
			return;
		
		final CacheStatus status = cache.getStatus(fileName);
		// A queued download has not reached the downloader yet, so there is nothing to cancel.
		// Statuses other than DOWNLOADING are left alone too.
		if(status == CacheStatus.QUEUED)
			return;
		if((status == CacheStatus.DOWNLOADING)) {
			Intent intent = new Intent("com.renrodor.podcast.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
			startService(intent);
		}
	}
	
	/**
	 * Uses {@link FileDeleter} to asynchronously delete the local copy of the
	 * selected file and marks it as no longer downloaded.
	 * @param  fileName File to remove 
	 * @return True iff the file is cached and could be handled. 
	 */
	public final boolean deleteFile(final String fileName) {
		// Returns false when the file is not cached, leaving the entry unchanged.
		if(cache == null || fileName == null || fileName.length() <= 0 || cache.isCached(fileName) == false)
			return false;
		
		final String fullPath = cache.getPath(fileName);
		
		// A cached entry with no path counts as handled, but its state is left as it is.
		if(fullPath == null || fullPath.length() <= 0)
		{
			return true;
		}

		final File file = new File(fullPath);
		if(file.exists()) {
			// Runs when FileDeleter finishes. On success the entry becomes not downloaded with
			// status READY, and DELETED is broadcast. On failure an ERROR with a readable message
			// is broadcast.
			FileDeleter.FileDeleteCallback callback = new FileDeleter.FileDeleteCallback() {
					@Override
					public final void onResult(final boolean success) {
						Intent intent = null;
						String extra = null;
						String value = null;
						if(success) {
							cache.setDownloaded(fileName, false);
							cache.setStatus(fileName, CacheStatus.READY);
							intent = new Intent();
							intent.setAction("com.renrodor.podcast.AudioCache.broadcast.DELETED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
							extra = "com.renrodor.podcast.extra.TO_PATH";
							value = fullPath;
						}
						else
						{
							final String error = getString(R.string.unable_to_delete_file, fullPath);
							intent = new Intent();
							intent.setAction("com.renrodor.podcast.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.renrodor.podcast.extra.ERROR_MESSAGE", error);
							extra = "com.renrodor.podcast.extra.FROM_URI";
							value = fileName;
						}
						// Each branch picks the key and value of its last extra (the deleted path, or
						// the episode that could not be deleted), so one putExtra serves both.
						intent.putExtra(extra, value);
						sendBroadcast(intent);
					}
				};
			FileDeleter deleter = new FileDeleter(callback);
			deleter.execute(fullPath);
			return true;
		}
		
		// The file is already gone from disk, so the entry is updated at once and no broadcast is
		// sent.
		cache.setDownloaded(fileName, false);
		cache.setStatus(fileName, CacheStatus.READY);
		return true;
	}
	
	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.renrodor.podcast.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(final Intent intent)  {
		 return new AudioServiceBinder<AudioCache>(this);
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind for later clients.
		return true;
	}
	
	@Override
	public void onCreate() {
		// onDestroy sets cache to null, so a fresh map is made here if needed. The listener turns
		// every status change into a STATUS_CHANGE broadcast and also forwards it to the outside
		// listener.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		cache.setListener(new AudioCacheListener() {
				@Override
				public final void onStatusChanged(String fileName, CacheStatus status) {
					broadcastStatus(fileName, status);
					if(listener != null)
						listener.onStatusChanged(fileName, status);
				}
			});
		
		if(downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renrodor.podcast.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renrodor.podcast.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.renrodor.podcast.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renrodor.podcast.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renrodor.podcast.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The saving and loading state is reset only when the receiver is newly registered
				// here.
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.renrodor.podcast.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renrodor.podcast.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renrodor.podcast.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on, the receivers are registered as not exported, so broadcasts from other
		// apps do not reach them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int id) {
		String action = intent.getAction();
		if(action.equals("com.renrodor.podcast.AudioCache.action.START"))
		{
			// START only brings the service up. START_NOT_STICKY means it is not restarted after
			// being killed, for this action or any other.
			return Service.START_NOT_STICKY;
		}
		else if(action.equals("com.renrodor.podcast.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "com.renrodor.podcast_cache.dat";
			saveCache(fileName);
		}
		else if(action.equals("com.renrodor.podcast.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "com.renrodor.podcast_cache.dat";
			loadCache(fileName);
		}
		else if(action.equals("com.renrodor.podcast.AudioCache.action.SET_ITEM")) 
		{
			//Ignored
		}
		else if(action.equals("com.renrodor.podcast.AudioCache.action.DOWNLOAD"))
		{					
			String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
			boolean overWrite = intent.getBooleanExtra("com.renrodor.podcast.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.renrodor.podcast.extra.AUTOPLAY", false);
			download(fileName, overWrite, autoPlay);
		}
		else if(action.equals("com.renrodor.podcast.AudioCache.action.DELETE"))
		{				
			String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
			deleteFile(fileName);
		}

     	 return Service.START_NOT_STICKY;
     }
	
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The saver receiver is gone by now, so this save's result is never handled here. Clearing
		// savingFileName above keeps saveCache from skipping it as a duplicate. If no cache file
		// was ever loaded, cacheFileName is empty and nothing is saved.
		saveCache(cacheFileName);
		if(cache != null)
			cache.setListener(null);
		// From here on every delegating method returns its fallback: an empty item, "", -1, false
		// or NONE.
		cache = null;
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
				// Broadcasts for files the cache does not know are ignored.
				if(fileName == null || fileName.length() <= 0 || cache.isKnown(fileName) == false)
					return;
				String fullPath = intent.getStringExtra("com.renrodor.podcast.extra.TO_PATH");
				cache.setStatus(fileName, CacheStatus.DOWNLOADING);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.TO_PATH", fullPath);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
			}
			if("com.renrodor.podcast.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
				if(fileName == null || fileName.length() <= 0 || cache.isKnown(fileName) == false)
					return;
				String fullPath = intent.getStringExtra("com.renrodor.podcast.extra.TO_PATH");
				// Marks the file as downloaded and passes the autoplay flag on to listeners.
				cache.setDownloaded(fileName, true);
				cache.setStatus(fileName, CacheStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.renrodor.podcast.extra.AUTOPLAY", false);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renrodor.podcast.AudioCache.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.TO_PATH", fullPath);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.AUTOPLAY", autoPlay);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
			}
			else if("com.renrodor.podcast.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
				if(fileName == null || fileName.length() <= 0 || cache.isKnown(fileName) == false)
					return;
				cache.setStatus(fileName, CacheStatus.CANCELLED);
			}
			else if("com.renrodor.podcast.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FROM_URI");
				if(fileName == null || fileName.length() <= 0 || cache.isKnown(fileName) == false)
					return;
				cache.setStatus(fileName, CacheStatus.ERROR);
				String error = intent.getStringExtra("com.renrodor.podcast.extra.ERROR_MESSAGE");
				// An error with a message is sent under the ERROR_MESSAGE extra. Without a message, a
				// plain error broadcast is sent with an empty FILE.
				if(error != null && error.length() > 0)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renrodor.podcast.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renrodor.podcast.extra.ERROR_MESSAGE", error);
					broadcastIntent.putExtra("com.renrodor.podcast.extra.FROM_URI", fileName);
					AudioCacheService.this.sendBroadcast(broadcastIntent);
				}
				else
					broadcastError();
			}
		}
	}
	
	/**
	 * Handles the saved, cancelled and error broadcasts from {@link AudioCacheSaver},
	 * and then loads any cache file that was queued while saving. 
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renrodor.podcast.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				// Results for a file other than the one now being saved are ignored, so a late
				// broadcast from an earlier save cannot clear the current state.
				if(fileName == null || fileName.equals(savingFileName) == false)
					return;
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renrodor.podcast.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
				saving = false;
				savingFileName = "";
				
				//Load a cache file queued while saving
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					// A queued file is loaded after SAVED, CANCELLED and ERROR alike, so a failed
					// save does not block the switch.
					loadCache(queuedFileName);
					queuedFileName = "";
				}
			}
			else if("com.renrodor.podcast.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				if(fileName == null || fileName.equals(savingFileName) == false)
					return;
				broadcastCancelled(fileName);
				saving = false;
				savingFileName = "";
				
				//Load a cache file queued while saving
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
			}
			else if("com.renrodor.podcast.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				if(fileName == null || fileName.equals(savingFileName) == false)
					return;
				broadcastError();
				saving = false;
				savingFileName = "";
				
				//Load a cache file queued while saving
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renrodor.podcast.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				// Ignores results for any file other than the one being loaded.
				if(fileName == null || fileName.equals(loadingFileName) == false)
					return;
				cacheFileName = fileName;
				// cacheFileName and cache change only on LOADED. On a cancelled or failed load,
				// the earlier file and map stay in use.
				cache = (AudioCacheMap)intent.getParcelableExtra("com.renrodor.podcast.extra.AUDIO_CACHE");
				//The requested file is now loaded, so it no longer needs to be queued
				if(cacheFileName.equals(queuedFileName))
					queuedFileName = "";
				// The loaded map replaces the previous object, so the status listener must be
				// attached again. Without it, later status changes would send no STATUS_CHANGE
				// broadcast and would not reach the outside listener.
				cache.setListener(new AudioCacheListener() {
					@Override
					public final void onStatusChanged(String fileName, CacheStatus status) {
						broadcastStatus(fileName, status);
						if(listener != null)
							listener.onStatusChanged(fileName, status);
					}
				} );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renrodor.podcast.AudioCache.broadcast.LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
				loading = false;
				loadingFileName = "";
			}
			else if("com.renrodor.podcast.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				if(fileName == null || fileName.equals(loadingFileName) == false)
					return;
				broadcastCancelled(fileName);
				loading = false;
				loadingFileName = "";
			}
			else if("com.renrodor.podcast.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
				if(fileName == null || fileName.equals(loadingFileName) == false)
					return;
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
}
