/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class Audio540304UnableToastRunnable implements Runnable {

	private final Audio540304 activity;

	Audio540304UnableToastRunnable(Audio540304 audio) {
		activity = audio;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio540304.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
