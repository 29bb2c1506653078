/*
 * Fills the Audio151781 owner's info fields for one item from a TrackInfo, applies them, and shows
 * dialog 2 after removing dialog 3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151781TrackInfoCallback
    implements TrackInfoCallback
{

	final Audio151781 owner;
    final AudioItem item;

    Audio151781TrackInfoCallback(Audio151781 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetInfo();
        owner.infoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings; title and path come
        // from the item either way.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.showTrackInfo = true;
        // refreshTracks runs after the fields and showTrackInfo are set, whereas the reload task
        // calls it right after resetInfo.
        owner.refreshTracks();
        owner.showDialog(2);
    }
}
