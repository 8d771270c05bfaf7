package com.mivorio.dev546104.app982002;

/**
 * Passes the dialog results back to the owning Audio540453 for one track.
 */
final class TrackDialogListener implements Dialogs.DialogListener {

    final Audio540445 owner;
    final AudioItem item;

    TrackDialogListener(Audio540445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackParsed(LookupResult parsedTrack) {
        owner.showTrackInfo(item, parsedTrack);
    }

    @Override
    public final void onError(String s, int i) {
        // The values -1, -2 and -3 are the standard DialogInterface button ids: positive, negative
        // and neutral. Text is only kept for the positive and neutral buttons.
        switch (i) {
            case -3: // NEUTRAL
            case -1: // POSITIVE
                // remember the entered text
                owner.lastBadHtml = s;
                break;
            case -2: // NEGATIVE
                break;
            default:
                break;
        }
    }
}
