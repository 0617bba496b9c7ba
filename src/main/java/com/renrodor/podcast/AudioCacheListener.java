package com.renrodor.podcast;

import com.renrodor.podcast.CacheItem.CacheStatus;

/**
 * Told of every status change of a cached item.
 */
public interface AudioCacheListener {
	void onStatusChanged(String fileName, CacheStatus status);
}
