package com.mivorio.dev546104.app982002;

/**
 * Tags of a track as MediaMetadataRetriever reads them. Any field may be null.
 */
class TrackInfo {
	/**
	 * Plain mutable fields that all start null.
	 */
	String title, artist, album, year;
}
