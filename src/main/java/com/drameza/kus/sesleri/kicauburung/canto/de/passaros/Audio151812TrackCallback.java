/*
 * Forwards each fetched TrackResult, with the item copy captured at construction, to
 * Audio151812.applyTrackResult. onError never touches the display or dialogs; it can only change
 * lastError.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151812TrackCallback implements TrackFetcher.TrackCallback
{
    final Audio151812 audio;
    final AudioItem queuedItemCopy;


    /**
     * The item copy is fixed at construction, so every result is applied against the item this
     * callback was created for.
     */
    Audio151812TrackCallback(Audio151812 audio, AudioItem queuedItemCopy)
    {
        this.audio = audio;
        this.queuedItemCopy = queuedItemCopy;
    }
    
    
    @Override
    public final void onResult(TrackResult track)
    {
        Audio151812.applyTrackResult(audio, queuedItemCopy, track);
    }


    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message in lastError. Every other code is ignored.
        switch (code)
        {
            case -3:
            case -1:
                audio.lastError = message;
                break;

            default:
                return;
        }
    }
}
