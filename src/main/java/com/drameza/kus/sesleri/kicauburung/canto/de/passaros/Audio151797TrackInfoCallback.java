/*
 * Fills Audio151797's info fields for one item from a TrackInfo, applies them, refreshes the
 * tracks, and shows dialog 2 after removing dialog 3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151797TrackInfoCallback implements TrackInfoCallback {
    final Audio151797 owner;
    final AudioItem item;


    Audio151797TrackInfoCallback(Audio151797 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tinfo) {
        owner.removeDialog(3);
        owner.resetInfo();
        owner.infoTitle = item.title;
        // The TrackInfo's genre is stored in infoDescription; if tinfo is null, artist, album and
        // infoDescription become empty strings.
        if (tinfo != null) {
            owner.infoArtist = tinfo.artist;
            owner.infoAlbum = tinfo.album;
            owner.infoDescription = tinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoDescription = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        // refreshTracks runs only after applyTrackInfo and showingTrackInfo.
        owner.refreshTracks();
        owner.showDialog(2);
    }
}
