/*
 * Fetch callback for an Audio151814 screen: a result goes to the screen's onTrackFetched with the
 * tapped item, and an error's message is kept only for codes -3 and -1.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151814FetchCallback implements TrackFetcher.TrackCallback {
    final Audio151814 audio;
    final AudioItem item;

    Audio151814FetchCallback(final Audio151814 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        audio.onTrackFetched(this.item, result);
    }

    @Override
    public final void onError(String message, final int code) {
        if ((code != -3)
                && (code != -1)) {
            return;
        }

        audio.lastErrorMessage = message;
    }
}
