package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151805ReloadTask
    implements Runnable
{

    final Audio151805 activity;
    final AudioItem play;

    @Override
    public final void run()
    {
        // This matches the info callback but has no track info: the text fields are cleared and only
        // the item's URL and type are kept.
        activity.removeDialog(3);
        activity.cancelTrackLookup();
        activity.refreshList();
        activity.dialogUrl = play.path;
        activity.dialogTitle = "";
        activity.dialogArtist = "";
        activity.dialogDescription = "";
        activity.dialogNote = "";
        Audio151805 audio107 = activity;
        com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioItem playlistaudiorecording = play;
        audio107.dialogType = playlistaudiorecording.type;
        activity.applyTrackFields();
        activity.dialogOpen = true;
        activity.showDialog(2);
    }

    Audio151805ReloadTask(Audio151805 Audio107, AudioItem audioPlaylistaudiorecording)
    {
        activity = Audio107;
        play = audioPlaylistaudiorecording;
    }
}
