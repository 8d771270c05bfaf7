package com.mivorio.dev546104.app982002;

final class Audio540310$17 implements InfoCallback {

    final Audio540310 audio;
    final AudioItem item;

    Audio540310$17(Audio540310 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackData trackdata) {
        // Dialog 3 is dismissed before the info dialog (2) is shown; both ids are shared with the
        // activity's dialog handling.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackdata != null) {
            audio.trackInfoArtist = trackdata.artist;
            audio.trackInfoAlbum = trackdata.album;
            audio.trackInfoYear = trackdata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
