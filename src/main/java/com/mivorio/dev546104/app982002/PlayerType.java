package com.mivorio.dev546104.app982002;

/**
 * How the playback service plays a track; its ordinal is sent as the PLAYER_TYPE extra.
 */
enum PlayerType {
	/**
	 * The only constant, so PLAYER_TYPE carries ordinal 0.
	 */
	STREAM
}
