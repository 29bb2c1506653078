/*
 * Runnable tied to one Audio151801 screen; each run removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151801ErrorTask implements Runnable {
    final Audio151801 activity;

    Audio151801ErrorTask(Audio151801 audio151801) {
        this.activity = audio151801;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
