/*
 * Runnable that ends a failed lookup on an Audio151808 screen: it removes dialog 3, the progress
 * dialog, then shows a long toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151808ErrorTask implements Runnable
{
    final Audio151808 activity;

    Audio151808ErrorTask(final Audio151808 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
