/*
 * Runnable that removes dialog 3, clears pending state and refreshes the display, then sets the
 * track fields from the copied item, marks a reload and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151812ResetRunnable implements Runnable
{
    final Audio151812 audio;
    final AudioItem trackItemCopy;


    Audio151812ResetRunnable(Audio151812 audio, AudioItem trackItemCopy)
    {
        this.audio = audio;
        this.trackItemCopy = trackItemCopy;
    }


    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio151812.clearPendingState(audio);
        Audio151812.updateDisplay(audio);
        
        // Only the title and duration come from the copy; artist, album, genre and artwork are
        // blanked rather than left from an earlier track.
        audio.trackTitle = trackItemCopy.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.artworkUrl = "";
        audio.duration = trackItemCopy.duration;
        Audio151812.prepareDialogData(audio);
        audio.needsReload = true;
        audio.showDialog(2);
    }
}
