/*
 * Runnable that shows dialog 2 for one item on Audio151798 with just its title and location;
 * artist, album, genre and comment are emptied.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151798ReloadTask implements Runnable
{
	final Audio151798 owner;
	final AudioItem audioItem;
	
	Audio151798ReloadTask(Audio151798 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetInfo();
		// refreshTracks runs before the fields are filled, whereas the info callback calls it
		// after trackInfoShown.
		owner.refreshTracks();
		
		owner.trackTitle = audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = audioItem.path;
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		
		owner.showDialog(2);
	}
}
