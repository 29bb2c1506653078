package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 *  TrackInfoCallback implementation.
 */

final class Audio151811TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio151811 audio;
    Audio151811TrackInfoCallback(final Audio151811 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     *  Shows the track info dialog, with empty details when no info was found.
     *
     * @param   trackInfo the track info details, or null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, the same order used in Audio151811ReloadTask.
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.trackName = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackTitle = trackInfo.title;
            audio.trackAlbum = trackInfo.album;
        } else {
            // Null info clears artist, title and album instead of leaving the values from a
            // previously shown track.
            audio.trackArtist = "";
            audio.trackTitle = "";
            audio.trackAlbum = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.stopLoading();
        audio.showDialog(2);
    }
}
