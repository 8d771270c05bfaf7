/*
 * Closes the wait dialog and shows the track info dialog with only the item's title and
 * description, all other fields left blank.
 */
package com.mivorio.dev546104.app982002;

final class Audio540306ItemRunnable implements Runnable {

	final Audio540306 audio;
	final AudioItem item;
	
	Audio540306ItemRunnable(Audio540306 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: track info wait dialog, 2: track info dialog
		audio.removeDialog(3);
		Audio540306.resetTrackInfo(audio);
		// Unlike the lookup callback, this prepares the dialog before the fields are filled in.
		Audio540306.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio540306.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
