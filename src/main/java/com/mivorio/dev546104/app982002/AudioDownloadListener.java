package com.mivorio.dev546104.app982002;

import android.content.DialogInterface;

/**
 * Forwards metadata lookup results for one audio item to the activity.
 */
final class AudioDownloadListener implements Dialogs.DialogListener {
	final Audio540306 outer;
	final AudioItem item;

	AudioDownloadListener(Audio540306 aOuter, AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}

	@Override
	public final void onTrackParsed(LookupResult result) {
		outer.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String html, int which) {
		// Only the neutral and positive buttons record the page; every other button is ignored.
		switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				outer.lastBadHtml = html;
				break;
		}
	}

}
