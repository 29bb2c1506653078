package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Query callback for one item. Results go to the owner; errors only ever record their message.
 */
final class Audio151797FetchCallback implements TrackFetcher.TrackCallback {
    final Audio151797 owner;
    final AudioItem item;

    Audio151797FetchCallback(Audio151797 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult tres) {
        owner.onTrackFetched(item, tres);
    }

    @Override
    public final void onError(String message, int code) {
        // Only -1 and -3 record the message on the owner; -2 and every other code are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastError = message;
                break;
            case -2:
            default:
                break;
        }
    }
}
