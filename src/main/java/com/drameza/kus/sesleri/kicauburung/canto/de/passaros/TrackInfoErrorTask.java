/*
 * Runnable that dismisses dialog 3 on its Audio151799 owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio151799 owner;

    TrackInfoErrorTask(Audio151799 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
