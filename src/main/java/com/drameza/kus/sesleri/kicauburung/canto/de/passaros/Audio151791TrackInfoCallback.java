/*
 * Fills Audio151791's info fields from one item and a TrackInfo, applies them, refreshes the
 * tracks, and swaps dialog 3 for dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151791TrackInfoCallback implements TrackInfoCallback {

	final Audio151791 owner;
	final AudioItem item;

	Audio151791TrackInfoCallback(Audio151791 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetInfo();
		// The item title goes to infoName, while infoTitle, infoSubtitle and infoDetails take the
		// TrackInfo's title, album and genre, or empty strings when it is null.
		owner.infoName = item.title;
		if (trackInfo != null) {
			owner.infoTitle = trackInfo.title;
			owner.infoSubtitle = trackInfo.album;
			owner.infoDetails = trackInfo.genre;
		}
		else {
			owner.infoTitle = "";
			owner.infoSubtitle = "";
			owner.infoDetails = "";
		}
		owner.infoNotes = "";
		owner.infoSource = item.path;

		owner.applyTrackInfo();
		owner.infoDialogRequested = true;
		owner.refreshTracks();
		
		owner.showDialog(2);
	}
}
