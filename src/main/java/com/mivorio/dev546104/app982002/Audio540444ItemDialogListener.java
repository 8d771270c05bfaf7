package com.mivorio.dev546104.app982002;

final class Audio540444ItemDialogListener implements Dialogs.DialogListener
{
	final AudioItem item;
	final Audio540444 audio;
	
	Audio540444ItemDialogListener( Audio540444 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDialogResult( String filename, int id )
	{
		// Only ids -3 and -1 store the entered filename; every other id is ignored.
		switch ( id )
		{
			case -3:
			case -1:
				audio.enteredFilename = filename;
				break;
		}
	}

	@Override
	public final void onTrackParsed( ParsedTrack parsedTrack )
	{
		// Forwards the parsed track for this item to the owning Audio540444.
		Audio540444.access$3300( audio, item, parsedTrack );
	}
	
}
