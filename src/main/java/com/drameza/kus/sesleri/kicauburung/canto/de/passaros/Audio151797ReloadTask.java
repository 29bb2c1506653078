/*
 * Runnable that opens dialog 2 on an Audio151797 screen for one item with only its title and path:
 * it removes dialog 3, resets and refreshes, blanks the other four fields, applies them and sets
 * showingTrackInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151797ReloadTask implements Runnable {
    final Audio151797 owner;
    final AudioItem item;


    Audio151797ReloadTask(Audio151797 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetInfo();
        owner.refreshTracks();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDescription = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
