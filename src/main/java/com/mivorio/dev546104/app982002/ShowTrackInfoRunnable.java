/*
 * Closes the owner's "getting track info" dialog, stops the blink, copies the item's title and
 * description into the owner's track-info fields with scroll reset to zero, and opens the
 * track-info dialog.
 */
package com.mivorio.dev546104.app982002;

/**
 * Opens the track info dialog with only the title and description, leaving the other fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio540445 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio540445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio540445.DIALOG_GETTING_TRACK_INFO_ID);
        owner.stopBlink();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540445.updateTrackInfoFields(owner);
        // The flag is set just before showDialog, so the owner records the dialog as showing when
        // it opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio540445.DIALOG_TRACK_INFO_ID);
    }
}
