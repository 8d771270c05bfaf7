package com.mivorio.dev546104.app982002;

/**
 * Fallback that opens the details dialog with only the title and uri, leaving the other fields
 * blank.
 */
final class Audio540439$18 implements Runnable {
    final Audio540439 owner;
    final AudioItem item;

    Audio540439$18(Audio540439 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio540439.access$5300(owner);
        Audio540439.access$5500(owner);

        owner.detailsTitle = item.title;
        owner.detailsArtist = "";
        owner.detailsAlbum = "";
        owner.detailsGenre = "";
        owner.detailsComment = "";
        owner.detailsUri = item.uri;

        Audio540439.access$5100(owner);

        owner.editingDetails = true;
        owner.showDialog(2);
    }

}
