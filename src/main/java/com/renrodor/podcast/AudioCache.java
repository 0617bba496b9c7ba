package com.renrodor.podcast;

import com.renrodor.podcast.CacheItem.CacheStatus;

/**
 * Download and playback bookkeeping for audio files, keyed by their uri.
 */
public interface AudioCache {
	CacheItem getItem(String fileName);
	String getCacheDirPath();
	void setListener(AudioCacheListener listener);
	void setSize(String fileName, int size);
	void setSizeAndStatus(String fileName, int size, CacheStatus status);
	void setStatus(String fileName, CacheStatus status);
	void setPath(String fileName, String filePath);
	void setDownloaded(String fileName, boolean downloaded);
	boolean isKnown(String fileName);
	boolean isCached(String fileName);
	int getSize(String fileName);
	CacheStatus getStatus(String fileName);
	String getPath(String fileName);
	String getFileName(String filePath);
	String getTempPath(String fileName);
	/** The saved playback position in milliseconds, 0 when none was saved. */
	int getPosition(String fileName);
	void setPosition(String fileName, int position);
	void setPositionAndStatus(String fileName, int position, CacheStatus status);
}
