/*
 * Closes the track info wait dialog and tells the user, with a long toast, that no track info
 * could be fetched.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class Audio540306UnableToastRunnable implements Runnable {

	final Audio540306 audio;
	
	Audio540306UnableToastRunnable(Audio540306 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// 3: track info wait dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
