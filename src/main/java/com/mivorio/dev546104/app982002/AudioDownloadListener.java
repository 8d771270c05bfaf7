package com.mivorio.dev546104.app982002;

/**
 * Forwards metadata lookup results for one audio item to the activity.
 */
final class AudioDownloadListener implements HtmlMetadataTask.DownloadListener {
	final Audio540300 outer;
	final AudioItem item;

	AudioDownloadListener(Audio540300 aOuter, AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audio540300.access$3300(outer, item, result);
	}

	@Override
	public final void onDownloadStatus(String url, int status) {
		// Only statuses -3 and -1 record the URL; every other status is ignored.
		switch (status) {
			case -3:
			case -1:
				outer.statusUrl = url;
				break;
		}
	}

}
