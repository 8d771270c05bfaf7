package com.mivorio.dev546104.app982002;

import android.content.DialogInterface;

final class Audio540444ItemDialogListener implements Dialogs.DialogListener
{
	final AudioItem item;
	final Audio540306 audio;
	
	Audio540444ItemDialogListener( Audio540306 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError( String html, int which )
	{
		// Only the neutral and positive buttons store the page; every other button is ignored.
		switch ( which )
		{
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				audio.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onTrackParsed( LookupResult parsedTrack )
	{
		// Forwards the parsed track for this item to the owning Audio540306.
		audio.onTrackInfoLoaded( item, parsedTrack );
	}
	
}
