package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151814ReloadTask implements Runnable {
    final Audio151814 audio;
    final AudioItem item;

    Audio151814ReloadTask(final Audio151814 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with artist, album and genre empty. Unlike the TrackInfoCallback path,
        // refreshTracks runs before the fields are filled and before trackInfoReady is set.
        audio.removeDialog(3);

        audio.resetInfo();

        audio.refreshTracks();
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoSource = this.item.path;

        audio.applyTrackInfo();

        audio.trackInfoReady = true;

        audio.showDialog(2);
    }
}
