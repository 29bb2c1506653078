/*
 * Sends one item's fetch result to the static Audio151787.handleTrackResult, passing the owner
 * explicitly, and records the message of some errors.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151787FetchCallback implements TrackFetcher.TrackCallback {
    final Audio151787 audio;
    final AudioItem item;

    Audio151787FetchCallback(Audio151787 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio151787.handleTrackResult(audio, item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Any code other than -3 and -1 returns early, so errorMessage is set only for those two.
        if ((code != -3) && (code != -1)) {
            return;
        }
        audio.errorMessage = message;
    }
}
