/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class Audio540439UnableToastRunnable implements Runnable {
    final Audio540306 owner;

    Audio540439UnableToastRunnable(Audio540306 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
