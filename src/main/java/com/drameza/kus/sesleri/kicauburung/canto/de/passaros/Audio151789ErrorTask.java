/*
 * Runnable tied to one Audio151789 screen; each run removes dialog 3 from it, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151789ErrorTask implements Runnable {
    final Audio151789 audio;

    Audio151789ErrorTask(Audio151789 audio151789) {
        audio = audio151789;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The message comes from a string resource.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
