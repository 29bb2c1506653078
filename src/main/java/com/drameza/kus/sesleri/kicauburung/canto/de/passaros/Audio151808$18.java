package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151808$18 implements Runnable
{
    final Audio151808 activity;

    final AudioItem item;

    Audio151808$18(final Audio151808 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same result as a track info callback without data: only the title and file come from the
     * item. The calls run in a different order here.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Audio151808.access$5300(this.activity);

        Audio151808.access$5500(this.activity);

        activity.infoTitle = item.title;

        // Blanked so values from a previously shown item do not appear.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";

        activity.infoFile = item.path;

        Audio151808.access$5100(this.activity);

        activity.showingInfo = true;

        activity.showDialog(2);
    }
}
