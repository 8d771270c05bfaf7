/*
 * Passes a parsed lookup result, with the item, to the owner's showTrackInfo; for error codes -1
 * and -3 it keeps the failing HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev546104.app982002;

final class TrackLookupListener implements Dialogs.DialogListener {
	final Audio540450 owner;
	final AudioItem item;

	TrackLookupListener(final Audio540450 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackParsed(final LookupResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String badHtml, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = badHtml;
		}
	}
}
