/*
 * Runnable that removes dialog 3 from Audio151805 and shows the unable_to_get_track_info string as
 * a long toast, with the activity as its Context.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151805ErrorTask
    implements Runnable
{

    final Audio151805 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio151805ErrorTask(Audio151805 audio)
    {
        activity = audio;
    }
}
