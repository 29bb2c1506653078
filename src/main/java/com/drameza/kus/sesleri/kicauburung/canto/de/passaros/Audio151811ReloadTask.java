package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 *  Runnable implementation.
 */

final class Audio151811ReloadTask implements Runnable {
    final AudioItem item;
    final Audio151811 audio;
    Audio151811ReloadTask(final Audio151811 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     *  Shows the track info dialog with empty details.
     */
    @Override
    public final void run() {
        // This ends in the same state as the info callback given null info, except that stopLoading
        // runs before the fields are filled.
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.stopLoading();
        audio.trackName = item.title;
        audio.trackArtist = "";
        audio.trackTitle = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
