package com.renrodor.podcast;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's information off the main thread and hands it to the listener on the main
 * thread (TrackInfo.empty() when nothing could be found). A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
	public interface Listener {
		void onTrackInfoReady(TrackInfo trackInfo);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if(listener != null)
			listener.onTrackInfoReady(trackInfo);
	}

	/** A TrackInfo holding only the title, or TrackInfo.empty() when there is none. */
	static TrackInfo titleInfo(String title) {
		if(title == null || title.length() == 0)
			return TrackInfo.empty();
		TrackInfo info = new TrackInfo();
		info.setSongTitle(title);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(Exception e) {
			// already released
		}
	}
}
