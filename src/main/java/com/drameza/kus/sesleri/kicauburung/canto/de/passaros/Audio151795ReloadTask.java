/*
 * Runnable that shows dialog 2 for one item on Audio151795 with title and path set and the other
 * info fields empty.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151795ReloadTask implements Runnable
{
	final Audio151795   owner;
	final AudioItem          item;

	Audio151795ReloadTask (Audio151795 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog (3);
		owner.resetInfo ();
		// refreshTracks runs before the fields are filled, whereas the info callback calls it
		// after trackInfoShown.
		owner.refreshTracks ();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;

		owner.applyTrackInfo ();

		owner.trackInfoShown = true;
		owner.showDialog (2);
	}

}
