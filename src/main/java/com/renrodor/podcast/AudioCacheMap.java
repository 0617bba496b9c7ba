package com.renrodor.podcast;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrodor.podcast.CacheItem.CacheStatus;

/** SKELETON (to be completed). */
public class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public AudioCacheMap() {
	}

	@Override public CacheItem getItem(String fileName) { return CacheItem.empty(); }
	@Override public String getCacheDirPath() { return ""; }
	@Override public void setListener(AudioCacheListener listener) { }
	@Override public void setSize(String fileName, int size) { }
	@Override public void setSizeAndStatus(String fileName, int size, CacheStatus status) { }
	@Override public void setStatus(String fileName, CacheStatus status) { }
	@Override public void setPath(String fileName, String filePath) { }
	@Override public void setDownloaded(String fileName, boolean downloaded) { }
	@Override public boolean isKnown(String fileName) { return false; }
	@Override public boolean isCached(String fileName) { return false; }
	@Override public int getSize(String fileName) { return 0; }
	@Override public CacheStatus getStatus(String fileName) { return CacheStatus.NONE; }
	@Override public String getPath(String fileName) { return ""; }
	@Override public String getFileName(String filePath) { return ""; }
	@Override public String getTempPath(String fileName) { return ""; }
	@Override public int getPosition(String fileName) { return 0; }
	@Override public void setPosition(String fileName, int position) { }
	@Override public void setPositionAndStatus(String fileName, int position, CacheStatus status) { }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel out, int flags) { }

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
		@Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
