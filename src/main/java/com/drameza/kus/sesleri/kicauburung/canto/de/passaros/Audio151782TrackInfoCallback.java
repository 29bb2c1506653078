/*
 * Copies one item's title and path, plus artist, album and genre from a TrackInfo, into
 * Audio151782, applies them, and replaces dialog 3 with dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151782TrackInfoCallback implements TrackInfoCallback {

    final Audio151782 audio;
    final AudioItem item;

    Audio151782TrackInfoCallback(Audio151782 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.resetInfo();
        audio.infoTitle = item.title;
        // With a null trackinfo the three metadata fields become empty strings, not null.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.applyTrackInfo();
        audio.infoDialogShown = true;
        // refreshTracks comes after infoDialogShown is set and before dialog 2 is shown.
        audio.refreshTracks();
        audio.showDialog(2);
    }
}
