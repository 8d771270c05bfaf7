package com.mivorio.dev546104.app982002;

/**
 * Holder of the track-info parse listener that the screens' helper classes implement.
 */
final class Dialogs {
	interface DialogListener {
		/**
		 * Receives the parsed status of a live stream.
		 */
		void onTrackParsed(LookupResult result);

		/** Codes -1 and -3 mean text is the page that failed; implementers keep it as lastBadHtml. */
		void onError(String text, int code);
	}
}
