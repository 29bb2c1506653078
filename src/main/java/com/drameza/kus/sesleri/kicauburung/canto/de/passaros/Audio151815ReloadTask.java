package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151815ReloadTask implements Runnable
{
    final Audio151815 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetInfo();
        this$0.refreshTracks();

        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.url = val$item.path;

        this$0.applyTrackInfo();

        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    Audio151815ReloadTask(Audio151815 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
