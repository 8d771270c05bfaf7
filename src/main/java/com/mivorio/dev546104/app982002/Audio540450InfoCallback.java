package com.mivorio.dev546104.app982002;

/**
 * Fills the track-info fields from looked-up track data and shows dialog 2 in place of dialog 3.
 */
final class Audio540450InfoCallback implements InfoCallback {

    Audio540450InfoCallback(Audio540450 audio540450, AudioItem audioitem)
    {
        this$0 = audio540450;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackData)
    {
        // Dialog 3 is dismissed first so it cannot stay over the info dialog.
        this$0.removeDialog(3);
        Audio540450.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$a.title;
        // With no track data, artist, album and year are cleared, so values from a previous track
        // are not shown.
        if (trackData != null)
        {
            this$0.trackInfoArtist = trackData.artist;
            this$0.trackInfoAlbum = trackData.album;
            this$0.trackInfoYear = trackData.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio540450.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio540450.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    final Audio540450 this$0;
    final AudioItem val$a;
}
