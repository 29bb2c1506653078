/*
 * Routes a track fetch for one item back to Audio151784: results go to onTrackFetched, and some
 * errors set statusMessage.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151784FetchCallback
    implements TrackFetcher.TrackCallback
{
    final Audio151784 outer;
    final AudioItem item;

    Audio151784FetchCallback(Audio151784 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        outer.onTrackFetched(item, trackresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // -2 shares the default branch and returns at once; only -3 and -1 reach the assignment,
        // so otherwise statusMessage keeps its old value.
        switch(code)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            outer.statusMessage = message;
            break;
        }
    }
}
