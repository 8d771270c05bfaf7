/*
 * Fills the owner's track info fields and shows dialog 2: title and description come from the
 * item, while artist, album and year come from the result, or are empty strings when it is null.
 * Dialog 3 is removed and the fields reset before filling.
 */
package com.mivorio.dev546104.app982002;

final class TrackInfoReadyCallback implements InfoCallback {
	final Audio540450 owner;
	final AudioItem item;

	TrackInfoReadyCallback(final Audio540450 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		Audio540450.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio540450.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio540450.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
