package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151781ReloadTask
    implements Runnable
{

	final Audio151781 owner;
    final AudioItem item;

    Audio151781ReloadTask(Audio151781 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as the null-trackinfo path in Audio151781TrackInfoCallback. The
        // difference is that refreshTracks runs here before the fields are set.
        owner.removeDialog(3);
        owner.resetInfo();
        owner.refreshTracks();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
