/*
 * When track info can't be fetched, closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
	final Audio151785 activity;

	InfoFailedRunnable(Audio151785 audio151785) {
		activity = audio151785;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
