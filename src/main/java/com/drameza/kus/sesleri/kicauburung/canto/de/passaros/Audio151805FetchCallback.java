/*
 * Relays the outcome of one item's fetch to Audio151805. A result goes to the static
 * handleTrackResult together with the stored item, and an error message is kept only for certain
 * codes.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151805FetchCallback implements TrackFetcher.TrackCallback
{

    final Audio151805 activity;
    final AudioItem item;

    Audio151805FetchCallback(Audio151805 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastError; every other code is dropped.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            activity.lastError = message;
            return;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        // The item captured at construction is what ties this result to its list entry.
        Audio151805.handleTrackResult(activity, item, trackresult);
    }
}
