/*
 * Fills Audio151796's info fields from one item and a TrackInfo, applies them, and replaces dialog
 * 3 with dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151796TrackInfoCallback
  implements TrackInfoCallback
{
	final Audio151796 audio;
  
AudioItem item;
   Audio151796TrackInfoCallback(Audio151796 aAudio, AudioItem aItem)
   {
   
   this.audio = aAudio;
    this.item = aItem;
   }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
  	audio.removeDialog(3);
  	audio.resetInfo();
    audio.infoTitle = item.title;
    // A null info gives empty artist, album and genre; the item's path goes into infoFileName in
    // both cases.
    if (info != null)
    {
    	audio.infoArtist = info.artist;
    	audio.infoAlbum = info.album;
    	audio.infoGenre = info.genre;
    }
    else
    {
    	audio.infoArtist = "";
    	audio.infoAlbum = "";
    	audio.infoGenre = "";
    }
    audio.infoComment = "";
    audio.infoFileName = item.path;
    audio.applyTrackInfo();
    
    audio.showingTrackInfo = true;
    // refreshTracks comes after showingTrackInfo is set.
    audio.refreshTracks();
    audio.showDialog(2);
  }
}
