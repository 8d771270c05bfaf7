/*
 * Handles a track lookup result for one item: it resets Audio540306's track info fields, fills
 * them from the result and the item, and then opens dialog 2.
 */
package com.mivorio.dev546104.app982002;

final class AudioInfoCallback implements InfoCallback {
	final Audio540306 outer;
	final AudioItem item;

	AudioInfoCallback(Audio540306 aOuter, AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackData) {
		outer.removeDialog(3);
		Audio540306.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackData != null) {
			outer.trackInfoArtist = trackData.artist;
			outer.trackInfoAlbum = trackData.album;
			outer.trackInfoYear = trackData.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The fields are set before updateTrackInfoFields and prepareTrackInfoDialog run, so those
		// calls see the new values.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio540306.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Audio540306.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
