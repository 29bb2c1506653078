/*
 * Runnable that replaces dialog 3 with dialog 2 for one item, filling only its title and path and
 * leaving the other track fields empty.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151784ReloadTask
    implements Runnable
{
    final Audio151784 outer;
    final AudioItem item;

    Audio151784ReloadTask(Audio151784 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetInfo();
        // Here refreshTracks runs right after resetInfo, before the fields are filled, whereas the
        // info callback calls it after trackInfoRequested is set.
        outer.refreshTracks();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.applyTrackInfo();
        outer.trackInfoRequested = true;
        outer.showDialog(2);
    }
}
