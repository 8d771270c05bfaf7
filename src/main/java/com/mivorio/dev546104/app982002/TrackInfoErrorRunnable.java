/*
 * Runnable that removes dialog 3 from the owning Audio540450 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio540450 owner;

	TrackInfoErrorRunnable(final Audio540450 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
