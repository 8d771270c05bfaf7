/*
 * Fills the owner activity's track-info fields for one item and shows dialog 2 after closing
 * dialog 3. The title and description always come from the item. Artist, album and year come from
 * trackData, or are blank when it is null.
 */
package com.mivorio.dev546104.app982002;

final class Audio540450InfoCallback implements InfoCallback {

    Audio540450InfoCallback(Audio540450 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackData)
    {
        owner.removeDialog(3);
        Audio540450.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackData != null)
        {
            owner.trackInfoArtist = trackData.artist;
            owner.trackInfoAlbum = trackData.album;
            owner.trackInfoYear = trackData.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are copied into the dialog only after all of them are set, and the dialog is
        // shown last.
        Audio540450.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio540450.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Audio540450 owner;
    final AudioItem item;
}
