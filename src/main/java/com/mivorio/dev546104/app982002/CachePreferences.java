package com.mivorio.dev546104.app982002;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the download cache may use: storage and network.
 */
final class CachePreferences {
	/** Set by init; the cache directory lives in its external files dir. */
	static Context appContext;

	private CachePreferences() {
	}

	static void init(Context appContext) {
		CachePreferences.appContext = appContext;
	}

	/** External storage is mounted; false before init, as there is no cache directory yet. */
	static boolean isStorageAvailable() {
		return appContext != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** An active network is connected; true before init. */
	static boolean isConnected() {
		// Before init callers are let through to try the network rather than be refused.
		if (appContext == null)
			return true;
		final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network at all.
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
