/*
 * Runnable bound to one Audio151797 screen; each run removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151797ErrorTask implements Runnable {
    final Audio151797 owner;


    Audio151797ErrorTask(Audio151797 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
