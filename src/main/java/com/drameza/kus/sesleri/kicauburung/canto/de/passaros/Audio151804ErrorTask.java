package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151804ErrorTask implements Runnable {
    final Audio151804 activity;

    Audio151804ErrorTask(final Audio151804 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
