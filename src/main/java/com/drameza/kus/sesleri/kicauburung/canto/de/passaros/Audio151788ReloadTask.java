/*
 * Runnable that rebuilds Audio151788's tune info for one item with only title and path, then shows
 * dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151788ReloadTask implements Runnable {
	final Audio151788 outer;
	final AudioItem item;

	Audio151788ReloadTask(final Audio151788 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTuneInfo();
		// prepareTuneInfoDialog runs before the tune fields are set, whereas the info callback
		// calls it after showingTuneInfo.
		outer.prepareTuneInfoDialog();
		
		outer.tuneTitle = item.title;
		outer.tuneArtist = "";
		outer.tuneAlbum = "";
		outer.tuneGenre = "";
		outer.tuneComment = "";
		outer.tunePath = item.path;
		
		outer.updateTuneInfo();
		outer.showingTuneInfo = true;
		outer.showDialog(2);
	}
}
