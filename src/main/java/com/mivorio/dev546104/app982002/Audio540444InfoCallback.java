package com.mivorio.dev546104.app982002;

final class Audio540444InfoCallback implements InfoCallback
{
	final AudioItem item;
	final Audio540444 audio;
	
	Audio540444InfoCallback( Audio540444 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dismisses dialog 3 before dialog 2 is opened for editing.
		audio.removeDialog( 3 );
		Audio540444.access$5300( audio );
		audio.editFile = item.file;
		// When no track info is available, the fields start empty rather than keeping values from
		// a previous edit.
		if ( trackInfo != null )
		{
			audio.editTitle = trackInfo.title;
			audio.editArtist = trackInfo.artist;
			audio.editAlbum = trackInfo.album;
		}
		else
		{
			audio.editTitle = "";
			audio.editArtist = "";
			audio.editAlbum = "";
		}
		// The description always starts empty, whatever the track info holds.
		audio.editDescription = "";
		audio.editType = item.type;
		Audio540444.access$5100( audio );
		audio.editingItem = true;
		Audio540444.access$5500( audio );
		audio.showDialog( 2 );
	}	
	
}
