/*
 * Handles a track info lookup for one item: it resets Audio151784's info, fills the track fields
 * from the item and the TrackInfo, applies them, and swaps dialog 3 for dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151784TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio151784 outer;
    final AudioItem item;

    Audio151784TrackInfoCallback(Audio151784 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetInfo();
        outer.trackTitle = item.title;
        // A null trackinfo gives empty artist, album and year; title and path come from the item
        // in both cases.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        // applyTrackInfo is called only after all six track fields are assigned.
        outer.applyTrackInfo();
        outer.trackInfoRequested = true;
        outer.refreshTracks();
        outer.showDialog(2);
    }
}
