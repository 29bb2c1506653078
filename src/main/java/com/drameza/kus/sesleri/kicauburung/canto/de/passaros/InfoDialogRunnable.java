/*
 * Fills the activity's info fields from the item alone: the title and duration, with every other
 * field blank. It then marks the info as ready and shows dialog 2 in place of dialog 3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class InfoDialogRunnable implements Runnable {
	final Audio151785 activity;
	final AudioItem item;

	InfoDialogRunnable(Audio151785 audio151785, AudioItem audioitem) {
		activity = audio151785;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetInfo();
		activity.refreshTracks();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoYear = "";
		activity.infoDuration = item.duration;
		activity.applyTrackInfo();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
