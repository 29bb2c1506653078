/*
 * Failure handler built by Audio151784.onTrackFetched. Running it removes dialog 3 and shows a
 * long toast, and the track fields stay as they were.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151784ErrorTask
    implements Runnable
{
    final Audio151784 outer;

    Audio151784ErrorTask(Audio151784 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
