/*
 * Failure handler that Audio151781.onTrackFetched passes to trackFetched. Running it changes
 * neither the info fields nor showTrackInfo.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151781ErrorTask
    implements Runnable
{

	final Audio151781 owner;

    Audio151781ErrorTask(Audio151781 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed and no info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
