/*
 * Fetch listener for one Audio151801 screen and item: results go with the stored item to
 * onTrackFetched, while errors with code -3 or -1 replace lastTrackError.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151801FetchCallback implements TrackFetcher.TrackCallback {
    final Audio151801 activity;
    final AudioItem item;

    Audio151801FetchCallback(Audio151801 audio151801, AudioItem audioItem) {
        this.activity = audio151801;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Passing the stored item tells the screen which entry the result is for.
        this.activity.onTrackFetched(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastTrackError; every other error code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastTrackError = message;
                break;
        }
    }
}
