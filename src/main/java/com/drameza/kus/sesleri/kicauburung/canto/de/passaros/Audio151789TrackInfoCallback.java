/*
 * Track-info listener for one Audio151789 screen and item; it removes dialog 3, refills the
 * screen's info fields from the item and the given info, applies them and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151789TrackInfoCallback implements TrackInfoCallback {
    final Audio151789 audio;
    final AudioItem item;

    Audio151789TrackInfoCallback(Audio151789 audio151789, AudioItem audioItem) {
        audio = audio151789;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetInfo();
        audio.infoTitle = item.title;
        // A null info still opens the dialog, with artist, album and genre set to empty strings
        // instead of null.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        // Unlike the reload task, refreshTracks runs here only after the fields are applied and
        // infoAvailable is set.
        audio.infoAvailable = true;
        audio.refreshTracks();
        audio.showDialog(2);
    }
}
