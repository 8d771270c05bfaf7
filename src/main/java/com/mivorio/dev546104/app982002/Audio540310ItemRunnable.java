/*
 * Runnable that removes the progress dialog, resets old track info, and shows the track-info
 * dialog for an AudioItem using only its title and description, with artist, album, year and
 * shoutcast blank.
 */
package com.mivorio.dev546104.app982002;

final class Audio540310ItemRunnable implements Runnable {

    final Audio540304 audio;
    final AudioItem item;

    Audio540310ItemRunnable(Audio540304 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio540304.DIALOG_GET_TRACK_INFO);
        Audio540304.resetTrackInfo(audio);
        // Unlike Audio540310InfoCallback, the dialog is prepared before the fields are filled;
        // showDialog below is what applies them.
        Audio540304.prepareTrackInfoDialog(audio);
        // These are the same values Audio540310InfoCallback uses when TrackInfo is null, so both
        // paths show blanks rather than stale values.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio540304.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio540304.DIALOG_TRACK_INFO);
    }
}
