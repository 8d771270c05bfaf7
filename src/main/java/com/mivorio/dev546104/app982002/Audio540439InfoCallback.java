/*
 * Fills the owner's track-info fields from one audio item and the track info found for it, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app982002;

final class Audio540439InfoCallback implements InfoCallback {
    final Audio540306 owner;
    final AudioItem item;

    Audio540439InfoCallback(Audio540306 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio540306.resetTrackInfo(owner);

        // Title and description come from the item in both branches; only artist, album and year
        // depend on info, and the shoutcast field is always blank.
        owner.trackInfoTitle = item.title;
        // With no track info, the artist, album and year fields are cleared so nothing from an
        // earlier item shows through.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540306.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio540306.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
