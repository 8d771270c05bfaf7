/*
 * Handles a track-info result: closes the "getting track info" dialog, stops the blink, fills the
 * owner's fields from the item and the result, and opens the track-info dialog at the top.
 */
package com.mivorio.dev546104.app982002;

final class TrackInfoCallback implements InfoCallback {

    final Audio540445 owner;
    final AudioItem item;

    TrackInfoCallback(Audio540445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio540445.DIALOG_GETTING_TRACK_INFO_ID);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540445.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // The scroll position is reset just before showing, so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio540445.DIALOG_TRACK_INFO_ID);
    }
}
