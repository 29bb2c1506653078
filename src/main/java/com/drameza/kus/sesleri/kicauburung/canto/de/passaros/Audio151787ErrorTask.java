/*
 * Failure handler that handleTrackResult passes to trackFetched. It leaves the info fields and
 * infoDialogShown unchanged and reports the failure only by toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151787ErrorTask
implements Runnable {
    final Audio151787 audio;

    Audio151787ErrorTask(Audio151787 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
