/*
 * Runnable that opens dialog 2 on an Audio151789 screen for one item with only its title and
 * description: it removes dialog 3, resets and refreshes, blanks the other fields, applies them
 * and sets infoAvailable.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151789ReloadTask implements Runnable {
    final Audio151789 audio;
    final AudioItem item;

    Audio151789ReloadTask(Audio151789 audio151789, AudioItem audioItem) {
        audio = audio151789;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetInfo();
        audio.refreshTracks();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        audio.infoAvailable = true;
        audio.showDialog(2);
    }
}
