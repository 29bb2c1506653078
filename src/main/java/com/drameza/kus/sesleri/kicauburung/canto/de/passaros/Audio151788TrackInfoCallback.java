/*
 * Fills Audio151788's tune fields from one item and an optional TrackInfo, applies them, and
 * replaces dialog 3 with dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151788TrackInfoCallback implements TrackInfoCallback {
	final Audio151788 outer;
	final AudioItem item;

	Audio151788TrackInfoCallback(final Audio151788 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTuneInfo();
		
		outer.tuneTitle = item.title;
		// A null trackInfo makes artist, album and genre empty; title and path come from the item.
		if (trackInfo != null) {
			outer.tuneArtist = trackInfo.artist;
			outer.tuneAlbum = trackInfo.album;
			outer.tuneGenre = trackInfo.genre;
		}
		else {
			outer.tuneArtist = "";
			outer.tuneAlbum = "";
			outer.tuneGenre = "";
		}
		outer.tuneComment = "";
		outer.tunePath = item.path;
		
		outer.updateTuneInfo();
		outer.showingTuneInfo = true;
		// prepareTuneInfoDialog is called only after every field and showingTuneInfo are set.
		outer.prepareTuneInfoDialog();
		outer.showDialog(2);
	}
}
