/*
 * Receives fetched TrackInfo for one AudioItem and shows it on the Audio151799 owner. It dismisses
 * dialog 3, resets the track fields, fills title and path from the item and artist, album and
 * genre from the metadata, then refreshes tracks and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class TrackInfoHandler implements TrackInfoCallback {

    final AudioItem item;
    final Audio151799 owner;

    TrackInfoHandler(Audio151799 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this.owner.removeDialog(3);
        this.owner.resetInfo();
        this.owner.trackTitle = this.item.title;
        // A null result still opens the dialog, with the three metadata fields set to empty
        // strings.
        if (metadata != null) {
            this.owner.trackArtist = metadata.artist;
            this.owner.trackAlbum = metadata.album;
            this.owner.trackGenre = metadata.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.path;
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTracks();
        this.owner.showDialog(2);
    }
}
