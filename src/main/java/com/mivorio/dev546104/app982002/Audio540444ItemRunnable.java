package com.mivorio.dev546104.app982002;

final class Audio540444ItemRunnable implements Runnable
{
	final AudioItem item;
	final Audio540306 audio;
	
	Audio540444ItemRunnable( Audio540306 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
		// Same steps as the track-info callback but with every text field empty. Here
		// prepareTrackInfoDialog runs before the fields are set, not after.
		audio.removeDialog( 3 );
		Audio540306.resetTrackInfo( audio );
		Audio540306.prepareTrackInfoDialog( audio );
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio540306.updateTrackInfoFields( audio );
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
    }

}
