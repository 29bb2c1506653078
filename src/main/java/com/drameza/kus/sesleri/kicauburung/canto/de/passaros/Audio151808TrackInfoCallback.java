/*
 * Shows an item's tags in dialog 2 of an Audio151808 screen. Progress dialog 3 is removed and the
 * info is reset. The title and path come from the item, and artist, album and genre come from the
 * tags. The info is then applied and flagged before dialog 2 opens.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151808TrackInfoCallback implements TrackInfoCallback
{
    final Audio151808 activity;

    final AudioItem item;

    Audio151808TrackInfoCallback(final Audio151808 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        this.activity.resetInfo();

        activity.infoTitle = item.title;

        // A null TrackInfo means the file had no tags, so the three fields become empty strings
        // rather than null.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        activity.infoComment = "";

        activity.infoFile = item.path;

        this.activity.applyTrackInfo();

        activity.showingInfo = true;

        this.activity.refreshTracks();

        activity.showDialog(2);
    }
}
