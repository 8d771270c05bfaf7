package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class Audio540310UnableToastRunnable implements Runnable {
    final Audio540304 audio;

    Audio540310UnableToastRunnable(Audio540304 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
