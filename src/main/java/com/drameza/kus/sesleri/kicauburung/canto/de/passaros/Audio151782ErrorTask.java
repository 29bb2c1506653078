/*
 * Failure handler that Audio151782.onTrackFetched supplies to trackFetched. Unlike the other
 * handlers, it leaves the info fields and infoDialogShown alone.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151782ErrorTask implements Runnable {

    final Audio151782 audio;

    Audio151782ErrorTask(Audio151782 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Removes dialog 3, then shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
