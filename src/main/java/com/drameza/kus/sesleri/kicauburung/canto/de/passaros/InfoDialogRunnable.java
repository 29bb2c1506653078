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
		Audio151785.access$5300(activity);
		Audio151785.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoYear = "";
		activity.infoDuration = item.duration;
		Audio151785.access$5100(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
