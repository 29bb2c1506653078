/*
 * Forwards one item's fetch result to Audio151782.onTrackFetched; on failure it keeps the message
 * only for certain codes.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151782FetchCallback implements TrackFetcher.TrackCallback {

    final Audio151782 audio;
    final AudioItem item;

    Audio151782FetchCallback(Audio151782 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult track) {
        audio.onTrackFetched(item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -1 and -3 store the message in trackErrorMessage; other codes leave it unchanged.
        if (code == -3 || code == -1) {
            audio.trackErrorMessage = message;
        }
    }
}
