/*
 * Fills the owner's info fields for one item. Title and path come from the item, and artist, album
 * and genre come from the result. It then applies them, flags the info for display, refreshes
 * controls and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151778TrackInfoCallback implements TrackInfoCallback 
{
	final AudioItem item;
	
	final Audio151778 owner;
	
    Audio151778TrackInfoCallback(Audio151778 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		owner.removeDialog(3);
			
		owner.resetTrackInfo();
					
		owner.infoTitle = item.title;
		// A null result leaves the same empty fields as the reload task.
		if (trackInfo != null) 
		{
		    owner.infoArtist = trackInfo.artist;
		    owner.infoAlbum = trackInfo.album;
		    owner.infoGenre = trackInfo.genre;
		} 
		else 
		{
		    owner.infoArtist = "";
		    owner.infoAlbum = "";
		    owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		
		owner.applyTrackInfo();
		owner.showTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
