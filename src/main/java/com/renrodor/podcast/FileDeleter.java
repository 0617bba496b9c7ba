package com.renrodor.podcast;

import android.os.AsyncTask;

/** SKELETON (to be completed). */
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
		return false;
	}
}
