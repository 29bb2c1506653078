/*
 * Runnable that removes dialog 3 from Audio151791 and shows the unable_to_get_track_info string as
 * a long toast, using the owner as its Context.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151791ErrorTask implements Runnable {

	final Audio151791 owner;

	Audio151791ErrorTask(Audio151791 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
