/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151778ErrorTask implements Runnable 
{

	final Audio151778 owner;
	
    Audio151778ErrorTask(Audio151778 Activity) {
        owner = Activity;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
			
		Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
