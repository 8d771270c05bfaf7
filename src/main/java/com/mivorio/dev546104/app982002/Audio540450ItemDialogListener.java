/*
 * Passes dialog results for one item to its owner. A parsed track is shown through showTrackInfo,
 * and some errors keep the returned HTML.
 */
package com.mivorio.dev546104.app982002;

final class Audio540450ItemDialogListener implements Dialogs.DialogListener {

    Audio540450ItemDialogListener(Audio540450 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackParsed(LookupResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only error codes -1 and -3 store badHtml in lastBadHtml. Every other code is ignored.
        switch (errorCode)
        {
        case -1: 
        case -3: 
            owner.lastBadHtml = badHtml;
            break;
        }
    }

    final Audio540450 owner;
    final AudioItem item;
}
