/*
 * Passes parsed track results from a dialog on to the activity for the item it was built with.
 */
package com.mivorio.dev546104.app982002;

import android.content.DialogInterface;

final class Audio540306ItemDialogListener implements Dialogs.DialogListener {

	final Audio540306 audio;
	final AudioItem item;

	Audio540306ItemDialogListener(Audio540306 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackParsed(LookupResult track) {
		audio.onTrackInfoLoaded(item, track);
	}

	@Override
	public final void onError(String html, int whichButton) {
		// Positive and neutral buttons both keep the unparsed HTML on the activity; any other
		// button keeps nothing.
		switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				audio.lastBadHtml = html;
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				audio.lastBadHtml = html;
				break;
		}
	}
}
