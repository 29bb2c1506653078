/*
 * Runnable tied to one Audio151796 screen; each run removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.widget.Toast;

final class Audio151796ErrorTask
  implements Runnable
{
	final Audio151796 audio;
   Audio151796ErrorTask(Audio151796 aAudio)
  
   {
   this.audio = aAudio;
   }
  
  @Override
  public final void run()
  {
  	audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
