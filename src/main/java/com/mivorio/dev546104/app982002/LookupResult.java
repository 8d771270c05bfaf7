package com.mivorio.dev546104.app982002;

/**
 * Status of a live stream's server as its Shoutcast status page reports it. online != 0 means
 * the stream is on air.
 */
class LookupResult {
	/**
	 * Compared by reference, so a new result with "" is not "no data".
	 */
	private static final LookupResult EMPTY = new LookupResult("");

	/**
	 * All zero until the parser fills them.
	 */
	int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String description;

	LookupResult(String description) {
		this.description = description;
	}

	/** The shared "no data" result; callers compare it by reference. */
	static LookupResult empty() {
		return EMPTY;
	}

	/** The song title the server reports; never null, "" if none. */
	String getDescription() {
		return description;
	}
}
