/*
 * When run, removes dialog 3, resets and refreshes the owner, fills only the item's title and
 * path, empties the other info fields, applies them and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151779ReloadTask implements Runnable 
{

	final Audio151779 owner;
	
	final AudioItem item;
	
    Audio151779ReloadTask(Audio151779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		
		owner.resetTrackInfo();			
		
		// Controls refresh here, before the info fields are filled.
		owner.refreshControls();			
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";								
		owner.infoPath = item.path;
		
		owner.applyTrackInfo();
		owner.showTrackInfo = true;
		owner.showDialog(2);		
	}
}
