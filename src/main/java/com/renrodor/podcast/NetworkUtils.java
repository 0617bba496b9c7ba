package com.renrodor.podcast;

import android.content.Context;

/** SKELETON (to be completed). */
public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	/** Called once by the application when it starts. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected() { return true; }
	public static boolean isWifiConnected() { return false; }
	public static boolean isStorageAvailable() { return true; }
}
