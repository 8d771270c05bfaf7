/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class Audio540450UnableToastRunnable
    implements Runnable
{

    Audio540450UnableToastRunnable(Audio540450 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio540450 owner;
}
