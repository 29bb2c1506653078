/*
 * When track info arrives, removes dialog 3 and clears pending state. It then sets the track
 * fields from the item copy and the info, marks a reload, refreshes the display and shows dialog
 * 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151812TrackInfoCallback implements TrackInfoCallback
{
    final Audio151812 audio;
    final AudioItem trackItemCopy;


    Audio151812TrackInfoCallback(Audio151812 audio, AudioItem trackItemCopy)
    {
        this.audio = audio;
        this.trackItemCopy = trackItemCopy;
    }
    
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio151812.clearPendingState(audio);

        audio.trackTitle = trackItemCopy.title;
        // A null trackInfo still leads to dialog 2, with artist, album and genre set empty instead
        // of left from an earlier track.
        if (trackInfo != null)
        {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        }
        else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }

        // The artwork URL is blanked on both paths, and the duration always comes from the item
        // copy, not from the info.
        audio.artworkUrl = "";
        audio.duration = trackItemCopy.duration;
        Audio151812.prepareDialogData(audio);
        audio.needsReload = true;
        Audio151812.updateDisplay(audio);
        audio.showDialog(2);
    }
}
