/*
 * Fills the activity's info fields from a fetched TrackInfo plus the item's title and duration,
 * then shows dialog 2 in place of dialog 3. A null TrackInfo leaves artist, album and genre empty,
 * and year is always empty.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class InfoLoadedCallback implements TrackInfoCallback {
	final Audio151785 activity;
	final AudioItem item;

	InfoLoadedCallback(Audio151785 audio151785, AudioItem audioitem) {
		activity = audio151785;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.resetInfo();
		activity.infoTitle = item.title;
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoYear = "";
		activity.infoDuration = item.duration;
		activity.applyTrackInfo();
		activity.infoReady = true;
		// Tracks are refreshed here only after the fields are filled and marked ready.
		activity.refreshTracks();
		activity.showDialog(2);
	}
}
