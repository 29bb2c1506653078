/*
 * Fetch listener tied to one Audio151789 screen and one AudioItem: a result is passed, together
 * with that item, to the screen's onTrackFetched, while errors can only record a message on the
 * screen.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151789FetchCallback implements TrackFetcher.TrackCallback {
    final Audio151789 audio;
    final AudioItem item;

    Audio151789FetchCallback(Audio151789 audio151789, AudioItem audioItem) {
        audio = audio151789;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult track) {
        // The stored item is passed along so the screen knows which entry this result belongs to.
        audio.onTrackFetched(item, track);
    }

    /**
     * Types -3 and -1 keep the error message in audio.lastError. Type -2 and any other type are
     * ignored.
     */
    @Override
    public final void onError(String error, int type) {
        switch (type) {
            case -3:
            case -1:
                audio.lastError = error;
                return;
            case -2:
            default:
                return;
        }
    }
}
