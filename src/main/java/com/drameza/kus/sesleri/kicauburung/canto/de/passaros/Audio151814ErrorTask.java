/*
 * Runnable given to trackFetched for the error path. It leaves the info fields and trackInfoReady
 * untouched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151814ErrorTask implements Runnable {
    final Audio151814 audio;

    Audio151814ErrorTask(final Audio151814 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
