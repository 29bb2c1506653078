/*
 * Fills Audio151795's info fields from one item and an optional TrackInfo, applies them, and
 * replaces dialog 3 with dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151795TrackInfoCallback implements TrackInfoCallback
{
	final Audio151795   owner;
	final AudioItem          item;

	Audio151795TrackInfoCallback (Audio151795 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		owner.removeDialog (3);
		owner.resetInfo ();
		owner.infoTitle = item.title;
		// With no trackInfo, artist, album and genre are empty strings; title and path come from
		// the item.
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

		owner.applyTrackInfo ();

		owner.trackInfoShown = true;
		// refreshTracks follows applyTrackInfo and the trackInfoShown flag.
		owner.refreshTracks ();
		owner.showDialog (2);
	}

}
