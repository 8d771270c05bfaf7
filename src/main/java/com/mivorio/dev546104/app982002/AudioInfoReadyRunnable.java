package com.mivorio.dev546104.app982002;

/**
 * Shows the track info dialog for an item with only its title and description, with no lookup data.
 */
final class AudioInfoReadyRunnable implements Runnable {
	final Audio540306 outer;
	final AudioItem item;

	AudioInfoReadyRunnable(Audio540306 aOuter, AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio540306.resetTrackInfo(outer);
		Audio540306.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio540306.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
