/*
 * Closes dialog 3 on Audio540306 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	final Audio540306 outer;

	AudioInfoErrorRunnable(Audio540306 aOuter) {
		outer = aOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
