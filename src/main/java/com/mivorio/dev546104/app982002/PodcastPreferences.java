package com.mivorio.dev546104.app982002;

import android.content.Context;

/**
 * Player preferences; streaming is the only player this app has.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		// Always STREAM, whatever the context.
		return PlayerType.STREAM;
	}
}
