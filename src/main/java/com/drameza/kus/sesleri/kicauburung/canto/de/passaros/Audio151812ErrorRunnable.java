/*
 * Runnable that removes dialog 3 from the given Audio151812 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151812ErrorRunnable implements Runnable
{
    final Audio151812 audio;


    Audio151812ErrorRunnable(Audio151812 audio)
    {
        this.audio = audio;
    }

    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
