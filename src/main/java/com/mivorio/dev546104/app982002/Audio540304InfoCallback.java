/*
 * When track info arrives, closes the progress dialog, fills the activity's track-info fields from
 * the item and the returned info, and shows the track-info dialog.
 */
package com.mivorio.dev546104.app982002;

final class Audio540304InfoCallback implements InfoCallback {

	private final AudioItem item;
    private final Audio540304 activity;

	Audio540304InfoCallback(Audio540304 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio540304.DIALOG_GET_TRACK_INFO);
		Audio540304.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// Null info leaves artist, album and year blank, while the title and description still
		// come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio540304.updateTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		// Prepared only after the fields are filled.
		Audio540304.prepareTrackInfoDialog(activity);
		activity.showDialog(Audio540304.DIALOG_TRACK_INFO);
	}
}
