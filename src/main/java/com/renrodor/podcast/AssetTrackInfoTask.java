package com.renrodor.podcast;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a sound bundled in the app's assets; TrackInfo.empty() when it has none.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return titleInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch(RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch(IOException e) {
				// nothing more to do with it
			}
		}
	}
}
