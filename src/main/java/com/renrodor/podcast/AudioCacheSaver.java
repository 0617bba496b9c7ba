package com.renrodor.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores the {@link AudioCacheMap} handed over in AUDIO_CACHE in the app's files under FILENAME
 * (in the map's stored form), writing on a worker thread. Broadcasts SAVED, or ERROR, with
 * FILENAME.
 */
public class AudioCacheSaver extends Service {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra("com.renrodor.podcast.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.renrodor.podcast.extra.AUDIO_CACHE");
		// Taken here, on the main thread: within one process the extra is the service's own map,
		// which goes on changing while the worker writes.
		final byte[] data = cache.toByteArray();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "SAVED";
				try(FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
					out.write(data);
				}
				catch(IOException e) {
					result = "ERROR";
				}
				final Intent broadcast = new Intent("com.renrodor.podcast.AudioCacheSaver.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renrodor.podcast.extra.FILENAME", fileName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(broadcast);
						stopSelf(startId);
					}
				});
			}
		}, "AudioCacheSaver").start();
		return START_NOT_STICKY;
	}
}
