/*
 * Runnable that removes dialog 3 from Audio151788 and shows the unable_to_get_track_info string as
 * a long toast, with outer as its Context.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151788ErrorTask implements Runnable {
	final Audio151788 outer;

	Audio151788ErrorTask(final Audio151788 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
