package com.mivorio.dev546104.app982002;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio540450UnableToastRunnable
    implements Runnable
{

    Audio540450UnableToastRunnable(Audio540450 audio540450)
    {
        this$0 = audio540450;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio540450 this$0;
}
