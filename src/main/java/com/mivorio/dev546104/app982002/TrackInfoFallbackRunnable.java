package com.mivorio.dev546104.app982002;

/**
 * Fallback track info: displays only the item's own title and
 * description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio540450 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio540450 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// The dialog is prepared before the fields are filled, unlike in the ready callback; either
		// path leaves the owner in the same state before showing dialog 2.
		owner.removeDialog(3);
		Audio540450.resetTrackInfo(owner);
		Audio540450.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio540450.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
