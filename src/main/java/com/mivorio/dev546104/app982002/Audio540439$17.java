package com.mivorio.dev546104.app982002;

/**
 * Callback run when track info arrives. It fills the details fields from the returned data and
 * opens dialog 2.
 */
final class Audio540439$17 implements InfoCallback {
    final Audio540439 owner;
    final AudioItem item;

    Audio540439$17(Audio540439 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackData input) {
        owner.removeDialog(3);
        Audio540439.access$5300(owner);

        owner.detailsTitle = item.title;
        // With no track info, the artist, album and genre fields are cleared so nothing from an
        // earlier item shows through.
        if (input != null) {
            owner.detailsArtist = input.artist;
            owner.detailsAlbum = input.album;
            owner.detailsGenre = input.genre;
        } else {
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsGenre = "";
        }
        owner.detailsComment = "";
        owner.detailsUri = item.uri;
        Audio540439.access$5100(owner);
        // The flag is set only after the details fields are filled, so dialog 2 opens with this
        // item's values.
        owner.editingDetails = true;
        Audio540439.access$5500(owner);
        owner.showDialog(2);
    }
}
