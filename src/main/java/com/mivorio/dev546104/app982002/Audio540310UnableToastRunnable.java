package com.mivorio.dev546104.app982002;

import android.widget.Toast;

/**
 * Failure path for Audio540304: closes dialog 3 and shows a long toast that track info is
 * unavailable.
 */
final class Audio540310UnableToastRunnable implements Runnable {
    final Audio540304 audio;

    Audio540310UnableToastRunnable(Audio540304 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio540304.DIALOG_GET_TRACK_INFO);
        // Dialog 3 is removed first so it does not stay open behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
