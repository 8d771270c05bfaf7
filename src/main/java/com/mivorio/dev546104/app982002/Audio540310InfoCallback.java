/*
 * Callback that, once track info is looked up, clears the progress dialog and the old fields on
 * the Audio540304 activity. It fills them from the TrackInfo and the AudioItem, then prepares and
 * shows the track-info dialog.
 */
package com.mivorio.dev546104.app982002;

final class Audio540310InfoCallback implements InfoCallback {

    final Audio540304 audio;
    final AudioItem item;

    Audio540310InfoCallback(Audio540304 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio540304.DIALOG_GET_TRACK_INFO);
        Audio540304.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank rather than holding earlier values.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio540304.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio540304.prepareTrackInfoDialog(audio);
        audio.showDialog(Audio540304.DIALOG_TRACK_INFO);
    }
}
