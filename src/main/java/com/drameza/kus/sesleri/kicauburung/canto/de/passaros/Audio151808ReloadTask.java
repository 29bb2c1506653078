/*
 * Runnable that opens dialog 2 for an item without tag details. Only the title and path come from
 * the item, the other fields are emptied, and showingInfo is set first.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151808ReloadTask implements Runnable
{
    final Audio151808 activity;

    final AudioItem item;

    Audio151808ReloadTask(final Audio151808 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        this.activity.resetInfo();

        // Here refreshTracks runs before the fields are filled, while the info callback calls it
        // last.
        this.activity.refreshTracks();

        activity.infoTitle = item.title;

        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";

        activity.infoFile = item.path;

        this.activity.applyTrackInfo();

        activity.showingInfo = true;

        activity.showDialog(2);
    }
}
