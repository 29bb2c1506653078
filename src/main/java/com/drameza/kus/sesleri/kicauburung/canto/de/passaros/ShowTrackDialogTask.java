/*
 * Runnable that swaps dialog 3 for dialog 2 on its Audio151799 owner. It refreshes the tracks
 * first, then fills the track fields from the AudioItem alone, title and path, with artist, album,
 * genre and comment left blank.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class ShowTrackDialogTask implements Runnable {

    final AudioItem item;
    final Audio151799 owner;

    ShowTrackDialogTask(Audio151799 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetInfo();
        this.owner.refreshTracks();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.path;
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
