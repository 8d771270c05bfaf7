package com.mivorio.dev546104.app982002;

/**
 * Shows the track info dialog for an item with only its title and location, with no lookup data.
 */
final class AudioInfoReadyRunnable implements Runnable {
	final Audio540300 outer;
	final AudioItem item;

	AudioInfoReadyRunnable(Audio540300 aOuter, AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio540300.access$5300(outer);
		Audio540300.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audio540300.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
