package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class ShowTrackDialogTask implements Runnable {

    final AudioItem item;
    final Audio151799 owner;

    ShowTrackDialogTask(Audio151799 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 in place of dialog 3 with only the title and location filled; artist, album,
     * genre and comment are cleared.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio151799.access$5300(this.owner);
        Audio151799.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.path;
        Audio151799.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
