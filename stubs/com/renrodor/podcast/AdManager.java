package com.renrodor.podcast;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service: no ad is ever shown.
 */
public class AdManager {
	/** Would load a banner into the layout; does nothing. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** Would show an interstitial ad first; runs the launcher at once. */
	public static void showInterstitial(Activity activity, Runnable launcher) {
		launcher.run();
	}

	/** Would reload ads after a restart; does nothing. */
	public static void onActivityRestart() {
	}
}
