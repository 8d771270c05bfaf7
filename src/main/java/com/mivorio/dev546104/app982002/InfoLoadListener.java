/*
 * Once track info arrives, closes the progress dialog and fills the owner's track-info fields from
 * the item's title and description and the info's artist, album and year. When info is null those
 * three become empty strings. It then opens the track-info dialog scrolled to the top.
 */
package com.mivorio.dev546104.app982002;

final class InfoLoadListener implements InfoCallback { 
	InfoLoadListener(Audio540445 owner, AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {		
		owner.removeDialog(Audio540445.DIALOG_GETTING_TRACK_INFO_ID);	
		owner.stopBlink();
		owner.trackInfoTitle=item.title;
		if(info!=null){
			owner.trackInfoArtist=info.artist;
			owner.trackInfoAlbum=info.album;
			owner.trackInfoYear=info.year;
		}else{
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		Audio540445.updateTrackInfoFields(owner);
		owner.showingTrackInfo=true;
		owner.trackInfoScrollY=0;
		owner.showDialog(Audio540445.DIALOG_TRACK_INFO_ID);
	}

	private final Audio540445 owner;
	private final AudioItem item;
}
