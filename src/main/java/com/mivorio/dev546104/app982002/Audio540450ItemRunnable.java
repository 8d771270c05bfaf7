package com.mivorio.dev546104.app982002;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio540450ItemRunnable
    implements Runnable
{

    Audio540450ItemRunnable(Audio540450 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never both open.
        owner.removeDialog(3);
        Audio540450.resetTrackInfo(owner);
        // This only resets the scroll position; updateTrackInfoFields below drops dialog 2, so
        // showDialog builds it again from the fields set here.
        Audio540450.prepareTrackInfoDialog(owner);
        // Only title and description come from the item; artist, album, year and Shoutcast are
        // blanked.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540450.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio540450 owner;
    final AudioItem item;
}
