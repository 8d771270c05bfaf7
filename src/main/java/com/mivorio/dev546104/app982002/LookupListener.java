/*
 * Passes a parsed lookup result for its item on to the owner. Only error codes -1 and -3 keep the
 * failing HTML in owner.lastBadHtml; any other error is ignored.
 */
package com.mivorio.dev546104.app982002;

final class LookupListener implements Dialogs.DialogListener {
	LookupListener(Audio540445 owner, AudioItem item){
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void onTrackParsed(LookupResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}

	private final Audio540445 owner;
	private final AudioItem item;
}
