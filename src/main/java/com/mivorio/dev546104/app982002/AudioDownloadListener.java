package com.mivorio.dev546104.app982002;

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
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL; every other status is ignored.
		switch (status) {
			case -3:
			case -1:
				outer.lastBadHtml = url;
				break;
		}
	}

}
