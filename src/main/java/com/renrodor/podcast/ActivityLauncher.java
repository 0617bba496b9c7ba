package com.renrodor.podcast;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager.showInterstitial, which runs it once the ad
 * step is over.
 */
public class ActivityLauncher implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
