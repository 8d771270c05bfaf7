/*
 * Runs on demand to close dialog 3 and show dialog 2 for one item without any looked-up track
 * info.
 */
package com.mivorio.dev546104.app982002;

/**
 * Fallback that opens the details dialog with only the title and description, the other fields
 * blank.
 */
final class Audio540439ItemRunnable implements Runnable {
    final Audio540306 owner;
    final AudioItem item;

    Audio540439ItemRunnable(Audio540306 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio540306.resetTrackInfo(owner);
        // Here the dialog is prepared before the fields are filled, the reverse of the track-info
        // callback, and updateTrackInfoFields runs only after all six are set.
        Audio540306.prepareTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio540306.updateTrackInfoFields(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
