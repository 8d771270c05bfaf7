package com.mivorio.dev546104.app982002;

/**
 * The cache as the screens use it, keyed by track URI. Implemented by AudioCacheService.
 */
interface CacheItemHolder {
	interface StatusListener {
		/**
		 * Told the new state of an entry, by key.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean downloadFile(String key);

	void cancelDownload(String key);

	boolean deleteCached(String key);

	/** Stores the saved playback position in ms; 0 resets it. */
	void updateProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheState state);

	/** Sets the downloaded (pinned) flag. */
	void setItemFlag(String key, boolean flag);

	/** A snapshot of the entry; never null. */
	CacheItem getItem(String key);

	/**
	 * An entry exists for key, downloaded or not; hasItem asks for the download.
	 */
	boolean isKnown(String key);

	/** True when the item is downloaded. */
	boolean hasItem(String key);

	String getFilePath(String key);
}
