package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151805ReloadTask
    implements Runnable
{

    final Audio151805 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This matches the info callback but has no track info: the text fields are cleared and only
        // the item's URL and type are kept.
        activity.removeDialog(3);
        activity.cancelTrackLookup();
        activity.refreshList();
        activity.dialogUrl = item.path;
        activity.dialogTitle = "";
        activity.dialogArtist = "";
        activity.dialogDescription = "";
        activity.dialogNote = "";
        activity.dialogType = item.type;
        activity.applyTrackFields();
        activity.dialogOpen = true;
        activity.showDialog(2);
    }

    Audio151805ReloadTask(Audio151805 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
