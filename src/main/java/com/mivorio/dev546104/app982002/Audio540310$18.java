package com.mivorio.dev546104.app982002;

/**
 * Fallback that shows the info dialog with only the item's title and description, leaving every
 * lookup field empty.
 */
final class Audio540310$18 implements Runnable {

    final Audio540310 audio;
    final AudioItem item;

    Audio540310$18(Audio540310 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike Audio540310$17, the dialog is prepared before the fields are filled;
        // updateTrackInfo below is what applies them.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
