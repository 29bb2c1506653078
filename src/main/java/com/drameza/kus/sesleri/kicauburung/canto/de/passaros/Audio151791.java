package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Intent;

/**
 * Screen 151791: the shared screen on Audio151791_PlaylistManager, with the members its callback
 * classes (Audio151791$16 to $19) use.
 */
public class Audio151791 extends AudioActivity {

	String focusLossReason;

	String infoName;
	String infoTitle;
	String infoSubtitle;
	String infoDetails;
	String infoNotes;
	String infoSource;

	boolean infoDialogRequested;

	@Override
	String actionPrefix() {
		return Audio151791_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audio151791_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist sharedPlaylist() {
		return Audio151791_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setSharedPlaylist(Playlist playlist) {
		Audio151791_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackFetcher.TrackCallback fetchCallback(AudioItem item) {
		return new Audio151791$16(this, item);
	}

	@Override
	boolean infoShown() {
		return infoDialogRequested;
	}

	void onTrackFetched(AudioItem item, TrackResult result) {
		trackFetched(item, result, new Audio151791$19(this),
				new Audio151791$18(this, item), new Audio151791$17(this, item));
	}

	void applyTrackInfo() {
		setInfo(infoName, infoTitle, infoSubtitle,
				infoDetails, infoNotes, infoSource);
	}
}
