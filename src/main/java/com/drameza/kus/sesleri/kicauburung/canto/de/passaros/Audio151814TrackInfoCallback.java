/*
 * Shows an item's tags in dialog 2 of an Audio151814 screen. The title and source path come from
 * the item, and artist, album and genre come from the tags, or are empty when the lookup found
 * none.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151814TrackInfoCallback implements TrackInfoCallback {
    final Audio151814 audio;
    final AudioItem item;

    Audio151814TrackInfoCallback(final Audio151814 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.resetInfo();

        audio.infoTitle = this.item.title;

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
        audio.infoSource = this.item.path;

        audio.applyTrackInfo();

        audio.trackInfoReady = true;

        // refreshTracks runs after the flag is set, while the reload task calls it before the
        // fields are filled.
        audio.refreshTracks();

        audio.showDialog(2);
    }
}
