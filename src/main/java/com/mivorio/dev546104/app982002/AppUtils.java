package com.mivorio.dev546104.app982002;

import android.content.Context;

/**
 * The app's name, used as the share text when nothing is playing.
 */
final class AppUtils {
	private AppUtils() {
	}

	static int getAppNameResId(Context context) {
		// A labelRes of 0 means the app has no label resource, so the package manager's label is
		// used instead.
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int resId) {
		if (resId > 0)
			return context.getString(resId);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
