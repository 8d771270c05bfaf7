/*
 * Routes a track lookup's result for one item back to the owner and, on error, may keep the
 * returned page on the owner.
 */
package com.mivorio.dev546104.app982002;

import android.content.DialogInterface;

final class Audio540439ItemDialogListener implements Dialogs.DialogListener {
    final Audio540306 owner;
    final AudioItem item;

    Audio540439ItemDialogListener(Audio540306 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackParsed(LookupResult res) {
        // Passes the item along with the result so the owner knows which entry the lookup was for.
        owner.onTrackInfoLoaded(item, res);
    }

    @Override
    public final void onError(String html, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            // The positive and neutral buttons both keep the page, and any other button
            // discards it.
            case DialogInterface.BUTTON_NEUTRAL:

                owner.lastBadHtml = html;
                break;
        }
    }
}
