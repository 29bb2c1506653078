/*
 * Copies one item's title and path and a TrackInfo's artist, album and genre into Audio151787,
 * applies them through static helpers, and shows dialog 2 after removing dialog 3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151787TrackInfoCallback implements TrackInfoCallback {
    final Audio151787 audio;
    final AudioItem item;

    Audio151787TrackInfoCallback(Audio151787 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio151787.resetTrackState(audio);
        audio.infoTitle = item.title;
        // A null trackInfo sets the three metadata fields to empty strings.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.path;
        Audio151787.applyTrackDetails(audio);
        audio.infoDialogShown = true;
        // notifyTrackChanged comes last before the dialog, after applyTrackDetails and the
        // infoDialogShown flag.
        Audio151787.notifyTrackChanged(audio);
        audio.showDialog(2);
    }
}
