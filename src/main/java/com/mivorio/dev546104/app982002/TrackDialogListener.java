package com.mivorio.dev546104.app982002;

/**
 * Passes the dialog results back to the owning Audio540445 for one track.
 */
final class TrackDialogListener implements Dialogs.DialogListener {

    final Audio540445 owner;
    final AudioItem item;

    TrackDialogListener(Audio540445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackParsed(LookupResult result) {
        // The result is passed on unchanged.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Error codes -3 and -1 mean the text is the page that failed; it is kept as lastBadHtml.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            // Code -2 and any other code leave lastBadHtml unchanged.
            case -2:
                break;
            default:
                break;
        }
    }
}
