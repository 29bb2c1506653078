/*
 * Forwards a track fetch for one AudioItem to its Audio151799 owner. Results go to onTrackFetched,
 * errors with code -3 or -1 set the owner's loadErrorMessage, and other codes are ignored.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class ItemDownloadListener implements TrackFetcher.TrackCallback {

    final AudioItem item;
    final Audio151799 owner;

    ItemDownloadListener(Audio151799 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.owner.onTrackFetched(this.item, result);
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -3:
            case -1:
                this.owner.loadErrorMessage = error;
            default:
        }
    }
}
