package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 *  TrackFetcher.TrackCallback implementation.
 */

final class Audio151811FetchCallback implements TrackFetcher.TrackCallback {
    final AudioItem item;
    final Audio151811 audio;
    Audio151811FetchCallback(final Audio151811 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     *  Success callback.
     *
     * @param   track the fetched track.
     */
    @Override
    public final void onResult(final TrackResult track) {
        audio.onTrackFetched(item, track);
    }

    /**
     *  Error callback; keeps the message only for error codes -3 and -1.
     *
     * @param   message the message reported with the error.
     * @param   errorCode the error code.
     */
    @Override
    public final void onError(final String message, final int errorCode) {
        // Only codes -3 and -1 store the message. Every other code leaves lastError
        // unchanged, and nothing else is reported.
        switch (errorCode) {
            case -3:
                audio.lastError = message;
                return;

            case -1:
                audio.lastError = message;
                return;

            default:
                return;
        }
    }
}
