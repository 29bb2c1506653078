/*
 * Fills Audio151805's dialog fields from one item and a TrackInfo, applies them, refreshes the
 * list, and replaces dialog 3 with dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151805TrackInfoCallback implements TrackInfoCallback
{

    final Audio151805 activity;
    final AudioItem item;

    Audio151805TrackInfoCallback(Audio151805 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackLookup();
        // dialogUrl takes the item's path and dialogType its type; the TrackInfo supplies title,
        // artist and album, with the album going into dialogDescription.
        activity.dialogUrl = item.path;
        if (trackinfo != null)
        {
            activity.dialogTitle = trackinfo.title;
            activity.dialogArtist = trackinfo.artist;
            activity.dialogDescription = trackinfo.album;
        } else
        {
            // A null trackinfo empties the three text fields.
            activity.dialogTitle = "";
            activity.dialogArtist = "";
            activity.dialogDescription = "";
        }
        activity.dialogNote = "";
        activity.dialogType = item.type;
        activity.applyTrackFields();
        activity.dialogOpen = true;
        // refreshList runs after dialogOpen is set, whereas the reload task calls it right after
        // cancelTrackLookup.
        activity.refreshList();
        activity.showDialog(2);
    }
}
