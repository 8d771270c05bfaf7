/*
 * Closes the progress dialog and shows the track-info dialog with only the item's title and
 * description, leaving the other fields blank.
 */
package com.mivorio.dev546104.app982002;

final class Audio540304ItemRunnable implements Runnable {

	private final AudioItem item;
    private final Audio540304 activity;

	Audio540304ItemRunnable(Audio540304 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio540304.DIALOG_GET_TRACK_INFO);
		Audio540304.resetTrackInfo(activity);
		// Unlike in the info callback, the dialog is prepared here before the fields are set.
		Audio540304.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio540304.updateTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio540304.DIALOG_TRACK_INFO);
	}
}
