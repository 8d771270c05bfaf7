package com.mivorio.dev546104.app982002;

/**
 * One cache entry. The maps hand out copies, so a CacheItem is a snapshot.
 */
class CacheItem {
	/** READY means known and idle. */
	enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** The downloaded flag. */
	boolean pinned;
	/** Absolute path of the local file, "" if none. */
	String fileName = "";
	CacheState state = CacheState.NONE;
	/** Saved playback position in ms. */
	int progress;

	CacheItem() {
	}

	/**
	 * Copies every field; a new field must be added here too, or snapshots lose it.
	 */
	CacheItem(CacheItem other) {
		pinned = other.pinned;
		fileName = other.fileName;
		state = other.state;
		progress = other.progress;
	}

	static CacheItem empty() {
		return EMPTY;
	}
}
