package com.renrodor.podcast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks without a Context argument: the application hands its context to
 * {@link #init(Context)} when it starts.
 */
public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	/** Called once by the application when it starts. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		if(appContext == null)
			return null;
		ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether external storage, where downloads go, is mounted for writing. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
