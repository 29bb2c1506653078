/*
 * Handles the track info delivered for one list item. It removes dialog 3 and resets the info
 * state. It then copies artist, album and genre from the result, or blanks them on null, pushes
 * all six fields through updateTrackFields, marks the info as shown and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151804TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio151804 activity;

    Audio151804TrackInfoCallback(final Audio151804 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the activity's selected-track fields from the fetched info and opens dialog 2.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        // The title always comes from the list item, not from trackInfo.
        this.activity.selectedTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.selectedArtist = trackInfo.artist;
            this.activity.selectedAlbum = trackInfo.album;
            this.activity.selectedGenre = trackInfo.genre;
        }
        else {
            this.activity.selectedArtist = "";
            this.activity.selectedAlbum = "";
            this.activity.selectedGenre = "";
        }
        this.activity.selectedComment = "";
        this.activity.selectedPath = this.item.path;
        this.activity.updateTrackFields();
        this.activity.showTrackInfo = true;
        // Here the list refresh runs after the flag is set, while Audio151804ReloadTask refreshes
        // before it fills the fields.
        this.activity.refreshTrackViews();
        this.activity.showDialog(2);
    }
}
