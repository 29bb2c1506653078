/*
 * Error handler that Audio151815.onTrackFetched passes to trackFetched; it touches neither the
 * info fields nor infoReady.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151815ErrorTask implements Runnable
{
    final Audio151815 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio151815ErrorTask(Audio151815 audio)
    {
        this.audio = audio;
    }
}
