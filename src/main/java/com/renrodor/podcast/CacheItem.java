package com.renrodor.podcast;

import android.content.Context;

/**
 * Cache record of one audio file: where its local copy lies, how large it is, whether it is
 * downloaded, its status and the playback position saved for it.
 */
public class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;
	public String path = "";
	public int size;
	public int position;

	/** The shared item returned for unknown files; it must not be changed. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public enum CacheStatus {
		NONE(R.string.cache_status_none),
		READY(R.string.cache_status_ready),
		QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.cache_status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded),
		PLAYING(R.string.cache_status_playing),
		STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused),
		STOPPED(R.string.cache_status_stopped),
		CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error);

		private final int descriptionId;

		CacheStatus(int descriptionId) {
			this.descriptionId = descriptionId;
		}

		public String getDescription(Context context) {
			return context.getString(descriptionId);
		}
	}
}
