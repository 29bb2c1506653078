/*
 * Removes dialog 3 from the Audio151780 screen and shows a long toast saying that track
 * information could not be obtained.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class ShowTrackErrorRunnable
	implements Runnable
{

	final Audio151780 audio;

	ShowTrackErrorRunnable(Audio151780 audio1)
	{
		super();
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
