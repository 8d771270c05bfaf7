package com.mivorio.dev546104.app982002;

import android.widget.Toast;

final class Audio540444UnableToastRunnable implements Runnable
{
	final Audio540444 audio;
	
	Audio540444UnableToastRunnable( Audio540444 audio )
	{
		this.audio = audio;
	}

	@Override
    public final void run()
    {
		// Dismisses dialog 3 first so the toast is not shown behind it.
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

}
