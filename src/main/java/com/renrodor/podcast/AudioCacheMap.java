package com.renrodor.podcast;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrodor.podcast.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The in-memory {@link AudioCache}: a map from each file's uri to its {@link CacheItem}. Setters
 * create the entry; every status change is told to the listener. Downloads go to a folder of the
 * app on external storage. The map travels as a Parcelable, and is stored in a plain form of its
 * own (a Parcel is not meant for storage); the listener does neither.
 * 
 * The list screen's CacheRefreshTask reads and changes entries from a background thread, so the
 * map is only touched under the object's lock.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private volatile AudioCacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public synchronized CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		if(item == null)
			return CacheItem.empty();
		return item;
	}

	/** The entry for the file, made when there is none yet. */
	private CacheItem entry(String fileName) {
		CacheItem item = items.get(fileName);
		if(item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.renrodor.podcast/files/audio_cache").getPath();
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setSize(String fileName, int size) {
		entry(fileName).size = size;
	}

	@Override
	public void setSizeAndStatus(String fileName, int size, CacheStatus status) {
		setSize(fileName, size);
		setStatus(fileName, status);
	}

	@Override
	public void setStatus(String fileName, CacheStatus status) {
		boolean changed;
		synchronized(this) {
			CacheItem item = entry(fileName);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is called outside the lock.
		AudioCacheListener l = listener;
		if(changed && l != null)
			l.onStatusChanged(fileName, status);
	}

	@Override
	public synchronized void setPath(String fileName, String filePath) {
		entry(fileName).path = filePath;
	}

	@Override
	public synchronized void setDownloaded(String fileName, boolean downloaded) {
		entry(fileName).downloaded = downloaded;
	}

	@Override
	public synchronized boolean isKnown(String fileName) {
		return items.containsKey(fileName);
	}

	@Override
	public boolean isCached(String fileName) {
		return getItem(fileName).downloaded;
	}

	@Override
	public int getSize(String fileName) {
		return getItem(fileName).size;
	}

	@Override
	public CacheStatus getStatus(String fileName) {
		return getItem(fileName).status;
	}

	@Override
	public String getPath(String fileName) {
		return getItem(fileName).path;
	}

	/** The uri of the entry whose local path is filePath, "" when there is none. */
	@Override
	public synchronized String getFileName(String filePath) {
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			if(Objects.equals(e.getValue().path, filePath))
				return e.getKey();
		}
		return "";
	}

	/**
	 * The file in the cache folder for this uri: the SHA-1 of the uri in hex, plus the extension
	 * of the uri's last path segment when it has a plain one.
	 */
	@Override
	public String getTempPath(String fileName) {
		String name = fileName.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		if(!extension.matches("\\.[A-Za-z0-9]{1,8}"))
			extension = "";
		return new File(getCacheDirPath(), sha1(fileName) + extension).getPath();
	}

	private static String sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getPosition(String fileName) {
		return getItem(fileName).position;
	}

	@Override
	public synchronized void setPosition(String fileName, int position) {
		entry(fileName).position = position;
	}

	@Override
	public void setPositionAndStatus(String fileName, int position, CacheStatus status) {
		setPosition(fileName, position);
		setStatus(fileName, status);
	}

	/** The stored form of every entry, which {@link #readFrom(DataInputStream)} reads back. */
	synchronized byte[] toByteArray() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(items.size());
			for(Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.path);
				out.writeInt(item.size);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.position);
			}
		}
		catch(IOException e) {
			// Not thrown by an in-memory stream.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Reads a map stored by {@link #toByteArray()}; fails on anything else. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int n = in.readInt();
		for(int i = 0; i < n; i++) {
			CacheItem item = new CacheItem();
			String fileName = in.readUTF();
			item.path = in.readUTF();
			item.size = in.readInt();
			item.downloaded = in.readBoolean();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.position = in.readInt();
			map.items.put(fileName, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Every entry, in the stored form. */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch(IOException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
