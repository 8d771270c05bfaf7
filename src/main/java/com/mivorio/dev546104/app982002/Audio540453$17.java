package com.mivorio.dev546104.app982002;

/**
 * Receives track details and opens the track info dialog once they arrive.
 */
final class TrackInfoCallback implements InfoCallback {

    final Audio540453 owner;
    final AudioItem item;

    TrackInfoCallback(Audio540453 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is closed before the info dialog (id 2) is shown.
        owner.removeDialog(3);
        owner.updateTrackInfoView();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and genre.
        if (null != trackInfo) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.prepareTrackDialog();
        owner.hasTrackInfo = true;
        owner.setButtonText();
        owner.showDialog(2);
    }
}
