/*
 * Fills the activity's track-info fields from a finished lookup and opens the track info dialog in
 * place of the wait dialog.
 */
package com.mivorio.dev546104.app982002;

final class Audio540306InfoCallback implements InfoCallback {

	final Audio540306 audio;
	final AudioItem item;
	
	Audio540306InfoCallback(Audio540306 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: track info wait dialog, 2: track info dialog
		audio.removeDialog(3);
		Audio540306.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null lookup result leaves artist, album and year blank; title and description always
		// come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio540306.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio540306.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
