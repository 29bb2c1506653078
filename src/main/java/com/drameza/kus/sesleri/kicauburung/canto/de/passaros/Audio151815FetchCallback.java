/*
 * Fetch callback for an Audio151815 screen: onResult passes the item and result to onTrackFetched,
 * and onError records the message for codes -3 and -1 and ignores every other code.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151815FetchCallback implements TrackFetcher.TrackCallback
{
    final Audio151815 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult result)
    {
        audio.onTrackFetched(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
            case -3:
            case -1:
                audio.errorMessage = message;
                break;
        }
    }

    Audio151815FetchCallback(Audio151815 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
