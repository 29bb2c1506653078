/*
 * Carries one list item through a fetch. A result is forwarded with that item to onTrackFetched,
 * and an error can only update lastError.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151808FetchCallback implements TrackFetcher.TrackCallback
{
    final Audio151808 activity;

    final AudioItem item;

    Audio151808FetchCallback(final Audio151808 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result)
    {
        this.activity.onTrackFetched(this.item, result);
    }

    /**
     * Only codes -1 and -3 record the message on the activity. Every other code is ignored.
     */
    @Override
    public final void onError(final String message, final int code)
    {
        switch (code)
        {
            case -1:
            case -3:
                activity.lastError = message;
                // With no default branch, every other code leaves the switch without any effect.
                break;
        }
    }
}
