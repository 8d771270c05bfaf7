package com.mivorio.dev546104.app982002;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background lookup of a track's info for the track-info dialog. It reports to exactly one
 * callback on the UI thread, and to none once cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LookupResult> {
	/**
	 * Exactly one of this and InfoCallback is set for each task, and onPostExecute picks the
	 * callback by which one it is.
	 */
	interface Listener {
		/** result is null on failure. */
		void onTrackInfo(LookupResult result);
	}

	private final Listener listener;
	private final InfoCallback callback;
	/** The tags read in the background for the InfoCallback, or null. */
	private TrackInfo tags;

	/**
	 * Leaves callback null, so onPostExecute reports to the listener only.
	 */
	TrackInfoTask(Listener listener) {
		this.listener = listener;
		this.callback = null;
	}

	/**
	 * Leaves listener null; onPostExecute's else branch relies on this being non-null.
	 */
	TrackInfoTask(InfoCallback callback) {
		this.listener = null;
		this.callback = callback;
	}

	/** Hands source to the retriever; the tasks that read tags say how. */
	void setDataSource(MediaMetadataRetriever retriever, P source) {
		// Tasks that call readTags must override this; the base throw lands in readTags' catch and
		// yields null.
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the tags of source in the background. The InfoCallback gets them, the Listener only
	 * the shared empty result; both get null when the source cannot be read.
	 */
	final LookupResult readTags(P source) {
		// Every path below ends in release through finally, whether the tags are read or the
		// source fails.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, source);
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Set only after all four tags are read, so a failed read leaves tags null for the
			// InfoCallback.
			tags = info;
			return LookupResult.empty();
		} catch (RuntimeException e) {
			// Covers the IllegalArgumentException setDataSource throws for a source it cannot
			// open.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(LookupResult result) {
		// A non-null listener means the Listener constructor built this task.
		if (listener != null) {
			listener.onTrackInfo(result);
		} else {
			callback.onTrackInfo(tags);
		}
	}
}
