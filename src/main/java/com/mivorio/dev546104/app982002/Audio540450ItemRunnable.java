package com.mivorio.dev546104.app982002;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio540450ItemRunnable
    implements Runnable
{

    Audio540450ItemRunnable(Audio540450 audio540450, AudioItem audioitem)
    {
        this$0 = audio540450;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio540450.resetTrackInfo(this$0);
        // This only resets the scroll position; updateTrackInfoFields below drops dialog 2, so
        // showDialog builds it again from the fields set here.
        Audio540450.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio540450.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio540450 this$0;
    final AudioItem val$a;
}
