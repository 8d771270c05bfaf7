package com.mivorio.dev546104.app982002;

/**
 * Opens the track info dialog with only the title and path, leaving the other fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio540453 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio540453 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updateTrackInfoView();
        owner.setButtonText();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.prepareTrackDialog();
        // The flag is set before showDialog so the dialog sees the track info as ready when it is
        // built.
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }
}
