package com.mivorio.dev546104.app982002;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track (a path) or a remote track (an http or https URL).
 */
class RemoteMetadataTask extends TrackInfoTask<String> {
	RemoteMetadataTask(Listener listener) {
		super(listener);
	}

	RemoteMetadataTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		// URLs use the overload that takes headers, here an empty map, because the single-string
		// overload takes a file path.
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}

	@Override
	protected LookupResult doInBackground(String... uris) {
		// Only the first uri is read; the task expects exactly one.
		return readTags(uris[0]);
	}
}
