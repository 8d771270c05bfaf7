package com.mivorio.dev546104.app982002;

/**
 * Forwards HTML metadata lookup results for one item to the activity.
 */
final class Audio540310ItemDialogListener implements Dialogs.DialogListener {

    final Audio540304 audio;
    final AudioItem item;

    Audio540310ItemDialogListener(Audio540304 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackParsed(LookupResult lookupresult) {
        audio.infoTaskCallback(item, lookupresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the text as lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
            return;
        }
    }
}
