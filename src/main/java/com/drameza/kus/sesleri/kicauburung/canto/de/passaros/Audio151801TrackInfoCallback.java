/*
 * Track-info listener bound to one Audio151801 screen and item that rebuilds the screen's six
 * track fields and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151801TrackInfoCallback implements TrackInfoCallback {
    final Audio151801 activity;
    final AudioItem item;

    Audio151801TrackInfoCallback(Audio151801 audio151801, AudioItem audioItem) {
        this.activity = audio151801;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. With null track info, artist, album and
        // genre become empty strings. trackInfoLoaded is set before refreshTracks runs.
        this.activity.removeDialog(3);
        this.activity.resetInfo();
        // The title always comes from the item, not from the track info, even when track info is
        // present.
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment slot is blanked on both branches, and trackUrl is always the item's path.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.path;
        // This must follow the assignments, because it passes the fields to setInfo as they stand
        // at that moment.
        this.activity.applyTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.refreshTracks();
        this.activity.showDialog(2);
    }
}
