package com.renrodor.podcast;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it
 * worked.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
