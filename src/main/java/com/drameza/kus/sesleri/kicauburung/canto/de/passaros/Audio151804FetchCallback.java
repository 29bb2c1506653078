/*
 * Forwards one item's fetch result to Audio151804.onTrackFetched and records the message of
 * certain errors in fetchMessage.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151804FetchCallback implements TrackFetcher.TrackCallback {
    final AudioItem item;
    final Audio151804 activity;

    Audio151804FetchCallback(final Audio151804 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult track) {
        this.activity.onTrackFetched(this.item, track);
    }

    @Override
    public final void onError(final String message, final int code) {
        // -1 and -3 set fetchMessage and then fall into the empty default; every other code goes
        // straight to default and changes nothing.
        switch (code) {
            case -1:
            case -3:
                this.activity.fetchMessage = message;
            default:
        }
    }
}
