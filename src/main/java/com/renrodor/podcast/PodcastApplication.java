package com.renrodor.podcast;

import android.app.Application;

/**
 * The app: hands the static helpers their context when it starts.
 */
public class PodcastApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}
}
