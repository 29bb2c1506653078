/*
 * Fills Audio151798's track fields from one item and an optional TrackInfo, applies them, and
 * swaps dialog 3 for dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151798TrackInfoCallback implements TrackInfoCallback
{
	final Audio151798 owner;
	final AudioItem audioItem;
	
	Audio151798TrackInfoCallback(Audio151798 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetInfo();
		
		owner.trackTitle = audioItem.title;
		// A null trackInfo yields empty artist, album and genre; title and location come from the
		// item.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackLocation = audioItem.path;
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		// refreshTracks follows applyTrackInfo and the trackInfoShown flag.
		owner.refreshTracks();
		
		owner.showDialog(2);
	}
}
