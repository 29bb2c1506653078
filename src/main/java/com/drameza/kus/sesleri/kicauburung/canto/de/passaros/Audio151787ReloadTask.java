/*
 * Runnable that shows dialog 2 for one item without track metadata, going through Audio151787's
 * static helpers with the owner passed in.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151787ReloadTask implements Runnable {
    final Audio151787 audio;
    final AudioItem item;

    Audio151787ReloadTask(Audio151787 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio151787.resetTrackState(audio);
        // notifyTrackChanged runs before the fields are set here, while the info callback calls it
        // after infoDialogShown.
        Audio151787.notifyTrackChanged(audio);
        // Only title and location come from the item; artist, album, genre and comment are set to
        // empty strings.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoLocation = item.path;
        Audio151787.applyTrackDetails(audio);
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }

}
