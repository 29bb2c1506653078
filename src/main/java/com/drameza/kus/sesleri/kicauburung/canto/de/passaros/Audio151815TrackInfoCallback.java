/*
 * Receives the tags read from a fetched track and moves them into the activity's info fields,
 * along with the item's title and path, then closes the progress dialog, applies the info and
 * shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151815TrackInfoCallback implements TrackInfoCallback
{
    final Audio151815 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.resetInfo();

        audio.title = item.title;

        // Null means the file had no title, artist, album, genre or year tag, so those fields are
        // blanked.
        if (info != null)
        {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.genre = info.genre;
        }
        else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }

        audio.comment = "";
        audio.url = item.path;

        audio.applyTrackInfo();

        // infoReady is set before refreshTracks runs. In the Runnable variant, refreshTracks runs
        // before the fields are filled.
        audio.infoReady = true;
        audio.refreshTracks();
        audio.showDialog(2);
    }

    Audio151815TrackInfoCallback(Audio151815 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
