/*
 * Runnable that shows dialog 2 for one item on Audio151796, with title and file name from the item
 * and the other fields empty.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151796ReloadTask
  implements Runnable
{
	final Audio151796 audio;
  
  AudioItem item;
  
   Audio151796ReloadTask(Audio151796 aAudio, AudioItem aItem)
  
   {
   this.audio = aAudio;
    this.item = aItem;
   }
  
  @Override
  public final void run()
  {
  	audio.removeDialog(3);
  	audio.resetInfo();
  	// refreshTracks runs before the fields are set, whereas the info callback calls it after
  	// showingTrackInfo.
  	audio.refreshTracks();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoFileName = item.path;
    audio.applyTrackInfo();
    
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
