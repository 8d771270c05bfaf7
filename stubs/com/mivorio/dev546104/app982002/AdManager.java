package com.mivorio.dev546104.app982002;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: it loads no ad and keeps the
 * screens' ad space hidden.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	static void refreshAd() {
	}
}
