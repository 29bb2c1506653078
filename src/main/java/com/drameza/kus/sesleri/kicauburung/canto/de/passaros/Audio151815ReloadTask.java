/*
 * Closes the progress dialog, fills the activity's info with only the item's title and path,
 * blanking the rest, and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151815ReloadTask implements Runnable
{
    final Audio151815 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetInfo();
        audio.refreshTracks();

        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.comment = "";
        audio.url = item.path;

        audio.applyTrackInfo();

        // Set before showDialog(2), so the flag is already true when the dialog is prepared.
        audio.infoReady = true;
        audio.showDialog(2);
    }

    Audio151815ReloadTask(Audio151815 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
