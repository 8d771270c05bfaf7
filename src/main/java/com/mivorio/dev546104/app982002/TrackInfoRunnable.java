/*
 * Closes the getting-track-info dialog and opens the track-info dialog scrolled to the top, filled
 * only with the item's title and description. Artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev546104.app982002;

final class TrackInfoRunnable implements Runnable {
	TrackInfoRunnable(Audio540445 owner, AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio540445.DIALOG_GETTING_TRACK_INFO_ID);	
		owner.stopBlink();
		owner.trackInfoScrollY=0;
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;					
		Audio540445.updateTrackInfoFields(owner);
		owner.showingTrackInfo=true;
		owner.showDialog(Audio540445.DIALOG_TRACK_INFO_ID);
	}

	private final Audio540445 owner;
	private final AudioItem item;
}
