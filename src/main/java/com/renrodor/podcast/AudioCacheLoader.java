package com.renrodor.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the {@link AudioCacheMap} stored by {@link AudioCacheSaver} under FILENAME in the app's
 * files, on a worker thread. Broadcasts LOADED with the map in AUDIO_CACHE (an empty map when the
 * file does not exist yet), or ERROR when the file cannot be read; both with FILENAME.
 */
public class AudioCacheLoader extends Service {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Intent broadcast = new Intent();
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
				try {
					AudioCacheMap cache = new AudioCacheMap();
					File file = new File(getFilesDir(), fileName);
					if(file.exists()) {
						try(DataInputStream in = new DataInputStream(new FileInputStream(file))) {
							cache = AudioCacheMap.readFrom(in);
						}
					}
					broadcast.setAction("com.renrodor.podcast.AudioCacheLoader.broadcast.LOADED");
					broadcast.putExtra("com.renrodor.podcast.extra.AUDIO_CACHE", cache);
				}
				// A file that is not a stored map fails in the reads: early end or an unknown status.
				catch(IOException | RuntimeException e) {
					broadcast.setAction("com.renrodor.podcast.AudioCacheLoader.broadcast.ERROR");
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(broadcast);
						stopSelf(startId);
					}
				});
			}
		}, "AudioCacheLoader").start();
		return START_NOT_STICKY;
	}
}
