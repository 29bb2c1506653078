package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

/**
 *  Runnable implementation.
 */

final class Audio151811ErrorTask implements Runnable {
    final Audio151811 audio;
    Audio151811ErrorTask(final Audio151811 audio) {
        this.audio = audio;
    }

    /**
     *  Reports that the track info could not be fetched.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only dialog 3 is removed: no info dialog is shown and the loading dialog stays.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
