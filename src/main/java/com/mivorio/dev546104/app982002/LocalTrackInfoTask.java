/*
 * Reads the tags of a track packed in the app's assets, given its AssetFileDescriptor.
 */
package com.mivorio.dev546104.app982002;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	LocalTrackInfoTask(Listener listener) {
		super(listener);
	}

	LocalTrackInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
		// An asset's descriptor can cover a region inside a larger file, so the retriever gets the
		// start offset and length, not the whole descriptor.
		retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Override
	protected LookupResult doInBackground(AssetFileDescriptor... fds) {
		return readTags(fds[0]);
	}
}
