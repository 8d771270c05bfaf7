package com.mivorio.dev546104.app982002;

/**
 * Fills the activity's track info fields from the lookup and opens dialog 2 after dismissing
 * dialog 3.
 */
final class AudioInfoCallback implements InfoCallback {
	final Audio540300 outer;
	final AudioItem item;

	AudioInfoCallback(Audio540300 aOuter, AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackData trackData) {
		outer.removeDialog(3);
		Audio540300.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and genre.
		if (trackData != null) {
			outer.infoArtist = trackData.artist;
			outer.infoAlbum = trackData.album;
			outer.infoGenre = trackData.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audio540300.access$5100(outer);
		outer.showTrackInfo = true;
		Audio540300.access$5500(outer);
		outer.showDialog(2);
	}
}
