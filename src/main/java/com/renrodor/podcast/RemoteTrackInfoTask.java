package com.renrodor.podcast;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of an episode by its uri (over HTTP, or a local path); TrackInfo.empty()
 * when it has none or cannot be read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	public RemoteTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if(uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return titleInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch(RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			release(retriever);
		}
	}
}
