/*
 * Fallback handler from Audio151782.onTrackFetched. It opens dialog 2 with only the item's title
 * and path, and every other info field is blank.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151782ReloadTask implements Runnable {

    final Audio151782 audio;
    final AudioItem item;

    Audio151782ReloadTask(Audio151782 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetInfo();
        // refreshTracks runs here before the fields are filled. The info callback, by contrast,
        // calls it after setting the flag.
        audio.refreshTracks();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.applyTrackInfo();
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
