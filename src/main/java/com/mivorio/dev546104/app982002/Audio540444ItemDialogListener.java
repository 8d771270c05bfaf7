package com.mivorio.dev546104.app982002;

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
	public final void onError( String filename, int id )
	{
		// Only ids -3 and -1 store the entered filename; every other id is ignored.
		switch ( id )
		{
			case -3:
			case -1:
				audio.lastBadHtml = filename;
				break;
		}
	}

	@Override
	public final void onTrackParsed( LookupResult parsedTrack )
	{
		// Forwards the parsed track for this item to the owning Audio540444.
		audio.onTrackInfoLoaded( item, parsedTrack );
	}
	
}
