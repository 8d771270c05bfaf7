/*
 * Passes parsed lookup results to the activity's infoTaskCallback together with the item; for
 * error codes -1 and -3 it keeps the HTML in lastBadHtml, and it ignores every other code.
 */
package com.mivorio.dev546104.app982002;

final class Audio540304ItemDialogListener implements Dialogs.DialogListener {
    private final AudioItem item;
    private final Audio540304 activity;

    Audio540304ItemDialogListener(Audio540304 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public void onTrackParsed(LookupResult result) {
        activity.infoTaskCallback(item, result);
    }

    @Override
    public void onError(String html, int errorCode) {
        switch (errorCode) {
            default:
                return;

            case -1:
            case -3:
                activity.lastBadHtml = html;
                return;
        }
    }
}
