package com.mivorio.dev546104.app982002;

final class Audio540444InfoCallback implements InfoCallback
{
	final AudioItem item;
	final Audio540306 audio;
	
	Audio540444InfoCallback( Audio540306 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dismisses dialog 3 before dialog 2 is opened.
		audio.removeDialog( 3 );
		Audio540306.resetTrackInfo( audio );
		audio.trackInfoTitle = item.title;
		// When no track info is available, the fields start empty rather than keeping values from
		// a previous track.
		if ( trackInfo != null )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The stream status always starts empty, whatever the track info holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio540306.updateTrackInfoFields( audio );
		audio.showingTrackInfo = true;
		Audio540306.prepareTrackInfoDialog( audio );
		audio.showDialog( 2 );
	}	
	
}
