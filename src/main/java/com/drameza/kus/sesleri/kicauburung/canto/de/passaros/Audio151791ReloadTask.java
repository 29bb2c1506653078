/*
 * Runnable that shows dialog 2 for one item on Audio151791 with only its name and source filled
 * in.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151791ReloadTask implements Runnable {
	
	final Audio151791 owner;
	final AudioItem item;

	Audio151791ReloadTask(Audio151791 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetInfo();
		owner.refreshTracks();
		// The item's title goes into infoName; infoTitle and the other text fields are emptied.
		owner.infoName = item.title;
		owner.infoTitle = "";
		owner.infoSubtitle = "";
		owner.infoDetails = "";
		owner.infoNotes = "";
		owner.infoSource = item.path;
		owner.applyTrackInfo();
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}
}
