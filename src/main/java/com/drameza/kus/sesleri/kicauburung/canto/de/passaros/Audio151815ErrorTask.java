package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151815ErrorTask implements Runnable
{
    final Audio151815 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio151815ErrorTask(Audio151815 audio)
    {
        this$0 = audio;
    }
}
