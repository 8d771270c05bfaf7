package com.mivorio.dev546104.app982002;

import android.content.DialogInterface;

/**
 * Dialog listener that keeps the owner and item for the lookup result.
 */
final class Audio540439$16 implements Dialogs.DialogListener {
    final Audio540439 owner;
    final AudioItem item;

    Audio540439$16(Audio540439 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(LookupResult res) {
        Audio540439.access$3300(owner, item, res);
    }

    @Override
    public final void onInput(String input, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            // The positive and neutral buttons both keep the typed text, and any other button
            // discards it.
            case DialogInterface.BUTTON_NEUTRAL:

                owner.lookupInput = input;
                break;
        }
    }
}
