package com.renrodor.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on its own worker thread. The bytes go
 * to a part file next to TO_PATH, which is moved there only once complete; a cancelled or failed
 * download leaves no file behind. Progress and results are sent as broadcasts from the main
 * thread, each with FROM_URI and TO_PATH. The CANCEL action stops the running download of
 * FROM_URI.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.renrodor.podcast.extra.";
	private static final String BROADCAST = "com.renrodor.podcast.FileDownloader.broadcast.";
	private static final int PROGRESS_STEP = 8192;

	private final Handler handler = new Handler(Looper.getMainLooper());
	//Running downloads by uri, changed on the main thread only
	private final HashMap<String, Download> downloads = new HashMap<String, Download>();
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if("com.renrodor.podcast.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(fromUri);
			if(download != null)
				download.cancelled = true;
		}
		// A second request for a uri that is being downloaded is left to the running download.
		else if(fromUri != null && !downloads.containsKey(fromUri)) {
			Download download = new Download(intent);
			downloads.put(fromUri, download);
			new Thread(download, "FileDownloader").start();
		}
		if(downloads.isEmpty())
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for(Download download : downloads.values())
			download.cancelled = true;
	}

	private final class Download implements Runnable {
		final String fromUri;
		final String toPath;
		final String accept;
		final boolean overwrite;
		final boolean autoPlay;
		final ArrayList<String> unacceptableTypes;
		volatile boolean cancelled;

		Download(Intent intent) {
			fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			toPath = intent.getStringExtra(EXTRA + "TO_PATH");
			accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
			autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
			unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		}

		@Override
		public void run() {
			File target = new File(toPath);
			// Only complete downloads are ever moved to TO_PATH, so a file there is a finished one.
			if(!overwrite && target.exists()) {
				finish(broadcast("DOWNLOADED").putExtra(EXTRA + "AUTOPLAY", autoPlay));
				return;
			}
			post(broadcast("DOWNLOADING"));
			File part = new File(toPath + ".part");
			HttpURLConnection connection = null;
			Intent result;
			try {
				connection = (HttpURLConnection)new URL(fromUri).openConnection();
				result = fetch(connection, part, target);
			}
			catch(IOException e) {
				if(cancelled)
					result = broadcast("CANCELLED");
				else
					result = error(getString(R.string.download_error_io, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
			}
			finally {
				if(connection != null)
					connection.disconnect();
				part.delete();
			}
			// Sent once the part file is gone.
			finish(result);
		}

		/** Reads the answer into the part file and moves that to the target; returns the last broadcast. */
		private Intent fetch(HttpURLConnection connection, File part, File target) throws IOException {
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if(code / 100 != 2) {
				String message = connection.getResponseMessage();
				return error(getString(R.string.download_error_http, code, message == null ? "" : message).trim());
			}
			String type = connection.getContentType();
			if(type != null && unacceptableTypes != null) {
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if(unacceptableTypes.contains(type))
					return error(getString(R.string.download_error_content_type, type));
			}
			long total = Math.max(connection.getContentLengthLong(), 0);
			long done = 0, reported = 0;
			part.getParentFile().mkdirs();
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[PROGRESS_STEP];
				int n;
				while(!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if(done - reported >= PROGRESS_STEP) {
						reported = done;
						post(progress(done, total));
					}
				}
			}
			if(cancelled)
				return broadcast("CANCELLED");
			// The last bytes are reported too, so a progress bar ends full.
			if(done != reported)
				post(progress(done, total));
			if(total > 0 && done != total)
				return error(getString(R.string.download_error_incomplete, done, total));
			if(!part.renameTo(target))
				return error(getString(R.string.download_error_move, target.getPath()));
			return broadcast("DOWNLOADED").putExtra(EXTRA + "AUTOPLAY", autoPlay);
		}

		private Intent broadcast(String name) {
			Intent intent = new Intent(BROADCAST + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "FROM_URI", fromUri);
			intent.putExtra(EXTRA + "TO_PATH", toPath);
			return intent;
		}

		private Intent progress(long done, long total) {
			return broadcast("PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
		}

		private void post(final Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(intent);
				}
			});
		}

		private Intent error(String message) {
			return broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message);
		}

		/** Sends the last broadcast of this download, then stops the service if nothing else runs. */
		private void finish(final Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(intent);
					downloads.remove(fromUri);
					if(downloads.isEmpty())
						stopSelf(lastStartId);
				}
			});
		}
	}
}
