package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151815TrackInfoCallback implements TrackInfoCallback
{
    final Audio151815 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.resetInfo();

        this$0.title = val$item.title;

        if (info != null)
        {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        }
        else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }

        this$0.comment = "";
        this$0.url = val$item.path;

        this$0.applyTrackInfo();

        // infoReady is set before refreshTracks runs. In the Runnable variant, refreshTracks runs
        // before the fields are filled.
        this$0.infoReady = true;
        this$0.refreshTracks();
        this$0.showDialog(2);
    }

    Audio151815TrackInfoCallback(Audio151815 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
