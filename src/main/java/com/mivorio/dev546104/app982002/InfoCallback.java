package com.mivorio.dev546104.app982002;

/**
 * Receives the tags a TrackInfoTask read, on the UI thread.
 */
interface InfoCallback {
	/** info is null when the track could not be read. */
	void onTrackInfo(TrackInfo info);
}
