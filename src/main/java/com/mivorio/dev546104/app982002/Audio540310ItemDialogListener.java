/*
 * Relays a parsed lookup result for one AudioItem to Audio540304.infoTaskCallback. On error it
 * keeps the returned HTML in lastBadHtml only for codes -3 and -1 and ignores the others.
 */
package com.mivorio.dev546104.app982002;

final class Audio540310ItemDialogListener implements Dialogs.DialogListener {

    final Audio540304 audio;
    final AudioItem item;

    Audio540310ItemDialogListener(Audio540304 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackParsed(LookupResult result) {
        audio.infoTaskCallback(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
            return;
        }
    }
}
