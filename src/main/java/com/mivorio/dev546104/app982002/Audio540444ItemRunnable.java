package com.mivorio.dev546104.app982002;

final class Audio540444ItemRunnable implements Runnable
{
	final AudioItem item;
	final Audio540444 audio;
	
	Audio540444ItemRunnable( Audio540444 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
		// Same steps as the track-info callback but with every text field empty. Here access$5500
		// runs before the fields are set, not after.
		audio.removeDialog( 3 );
		Audio540444.access$5300( audio );
		Audio540444.access$5500( audio );
		audio.editFile = item.file;
		audio.editTitle = "";
		audio.editArtist = "";
		audio.editAlbum = "";
		audio.editDescription = "";
		audio.editType = item.type;
		Audio540444.access$5100( audio );
		audio.editingItem = true;
		audio.showDialog( 2 );
    }

}
