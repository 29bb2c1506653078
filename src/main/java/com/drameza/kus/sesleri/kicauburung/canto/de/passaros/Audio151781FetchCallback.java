/*
 * Passes a fetched track result for one item to its Audio151781 owner and records the message of
 * selected errors.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151781FetchCallback
    implements TrackFetcher.TrackCallback
{

	final Audio151781 owner;
    final AudioItem item;

    Audio151781FetchCallback(Audio151781 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult track)
    {
        owner.onTrackFetched(item, track);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 set lastError; every other code falls out of the switch with no
        // effect.
        switch(code)
        {
        case -1: 
        case -3: 
            owner.lastError = message;
            return;
        }
    }
}
