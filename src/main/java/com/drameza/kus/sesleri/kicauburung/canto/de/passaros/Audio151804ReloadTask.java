/*
 * Fallback that runs for one item on the reload path of trackFetched. It closes dialog 3, resets
 * and refreshes the screen, fills the selected fields from the item, and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Fallback that opens dialog 2 with only the item's title and path. Every other field is blank.
 */
final class Audio151804ReloadTask implements Runnable {
    final AudioItem item;
    final Audio151804 activity;

    Audio151804ReloadTask(final Audio151804 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        this.activity.refreshTrackViews();
        this.activity.selectedTitle = this.item.title;
        this.activity.selectedArtist = "";
        this.activity.selectedAlbum = "";
        this.activity.selectedGenre = "";
        this.activity.selectedComment = "";
        this.activity.selectedPath = this.item.path;
        // updateTrackFields passes the current field values to setInfo, so every field is assigned
        // before this call.
        this.activity.updateTrackFields();
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
