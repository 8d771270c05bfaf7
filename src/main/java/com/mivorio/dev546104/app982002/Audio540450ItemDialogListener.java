package com.mivorio.dev546104.app982002;

/**
 * Listener for an HTML metadata lookup on one audio item. It shows the result, or keeps the
 * failing page for later use.
 */
final class Audio540450ItemDialogListener implements Dialogs.DialogListener {

    Audio540450ItemDialogListener(Audio540450 audio540450, AudioItem audioitem)
    {
        this$0 = audio540450;
        val$a = audioitem;
    }

    @Override
    public final void onTrackParsed(LookupResult download)
    {
        this$0.showTrackInfo(val$a, download);
    }

    @Override
    public final void onError(String badHtml, int lastStatus)
    {
        switch (lastStatus)
        {
        // Only these two failure codes keep the page text. Other codes leave lastBadHtml
        // unchanged.
        case -1: 
        case -3: 
            this$0.lastBadHtml = badHtml;
            break;
        }
    }

    final Audio540450 this$0;
    final AudioItem val$a;
}
